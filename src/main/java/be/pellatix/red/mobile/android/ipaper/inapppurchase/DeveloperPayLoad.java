package be.pellatix.red.mobile.android.ipaper.inapppurchase;

/**
 * Specific data to worry about and where to store it + in what format.
 */
public class DeveloperPayLoad {

	/**
	 * Separator
	 */
	private static final String SEPARATOR = ":";
	/**
	 * Paper id
	 */
	private final Long paperId;
	/**
	 * DMZ paper id
	 */
	private final Long dmzPaperId;
	/**
	 * ZoneCode
	 */
	private final String zoneCode;
	/**
	 * First page id
	 */
	private final Long firstPageId;
	
	/**
	 * Constructor for the payload
	 * @param paperId the paper id
	 * @param dmzPaperId the DMZ paper id
	 * @param zoneCode the zonecode
	 * @param firstPageId the first page id
	 */
	public DeveloperPayLoad(Long paperId, Long dmzPaperId, String zoneCode, Long firstPageId) {
		this.paperId = paperId;
		this.dmzPaperId = dmzPaperId;
		this.zoneCode = zoneCode;
		this.firstPageId = firstPageId;
	}
	
	/**
	 * Get the payload as a string
	 * @return the payload as a String, or null if any part is missing
	 */
	public String getPayload() {
		// A single missing part makes the whole payload null, and a null payload is passed on
		// unchanged to the purchase flow.
		if (paperId == null || dmzPaperId == null || zoneCode == null || firstPageId == null) {
			return null;
		}
		// Four colon-separated parts; for example, 12, 34, "A" and 5 give "12:34:A:5". The parts
		// can only be split apart again if the zone code contains no colon.
		return paperId + SEPARATOR + dmzPaperId + SEPARATOR + zoneCode + SEPARATOR + firstPageId;
	}
	/**
	 * Getter for the paper id
	 * @return paperId
	 */
	public Long getPaperId() {
		return paperId;
	}

	/**
	 * Getter for the dmz paper id
	 * @return dmzPaperId
	 */
	public Long getDmzPaperId() {
		return dmzPaperId;
	}
	
	/**
	 * Getter for the zonecode
	 * @return zoneCode
	 */
	public String getZoneCode() {
		return zoneCode;
	}
	
	/**
	 * Getter for the firstPageId
	 * @return firstPageId
	 */
	public Long getFirstPageId() {
		return firstPageId;
	}
}
