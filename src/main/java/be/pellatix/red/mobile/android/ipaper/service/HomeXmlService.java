/*
 * Fetches a home XML document from a URL, parses it with a pull parser, and brings the local paper
 * database, zone table, ad files and app-wide flags in line with it. storeHomeXml opens the stream
 * and passes it to parseAndHandleHome, which dispatches on top-level tags: version attributes on
 * home, help resources, splash and post-splash ads, and the papers list. Each paper becomes a
 * HomePaperDto that is either inserted with its books and additions or matched to an existing row
 * with the same publication date and zone. A matched row has its additions reconciled, is
 * replaced, or gets a large-update offer. State is shared through static PaperApp fields and
 * preferences, and the first paper in document order is treated as the newest and alone stores the
 * zone list.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import static be.pellatix.red.mobile.android.ipaper.util.PullParserUtil.goTo;
import static be.pellatix.red.mobile.android.ipaper.util.PullParserUtil.goToNextTag;
import static be.pellatix.red.mobile.android.ipaper.util.PullParserUtil.nextText;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.constants.DeleteType;
import be.pellatix.red.mobile.android.ipaper.constants.Dialogs;
import be.pellatix.red.mobile.android.ipaper.constants.DownloadState;
import be.pellatix.red.mobile.android.ipaper.constants.Preferences;
import be.pellatix.red.mobile.android.ipaper.dto.HomePaperDto;
import be.pellatix.red.mobile.android.ipaper.dto.Zone;
import be.pellatix.red.mobile.android.ipaper.exceptions.AppVersionDeprecatedException;
import be.pellatix.red.mobile.android.ipaper.exceptions.ZoneInvalidException;
import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.provider.PaperDatabase;
import be.pellatix.red.mobile.android.ipaper.provider.dao.PaperDao;
import be.pellatix.red.mobile.android.ipaper.receiver.AdsReceiver;
import be.pellatix.red.mobile.android.ipaper.receiver.NewestPaperHandler;
import be.pellatix.red.mobile.android.ipaper.util.AssetUtil;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;
import be.pellatix.red.mobile.android.ipaper.util.DateUtil;
import be.pellatix.red.mobile.android.ipaper.util.DbUtil;
import be.pellatix.red.mobile.android.ipaper.util.DialogUtil;
import be.pellatix.red.mobile.android.ipaper.util.DmzUtil;
import be.pellatix.red.mobile.android.ipaper.util.DownloadUtil;
import be.pellatix.red.mobile.android.ipaper.util.IOUtils;
import be.pellatix.red.mobile.android.ipaper.util.PullParserUtil;
import be.pellatix.red.mobile.android.ipaper.util.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.zennotix.android.common.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used as one shared instance from getInstance; the context and the paper and book content URIs
 * are fixed when that instance is built.
 */
public class HomeXmlService {
	
	private static HomeXmlService instance = null;
	/**
	 * Log tag, used when reporting connection failures and additions that could not be inserted.
	 */
	private static String TAG = HomeXmlService.class.getSimpleName();
	
	/**
	 * Only the initial capacity of the list in parseAndHandleHome; more papers than this still
	 * fit.
	 */
	private static final int NR_OF_HOME_PAPERS = 7;
	/**
	 * Index and expected size used by handleInvalidZone when the preferred zone is missing.
	 */
	private static final int FIRST_ZONE = 0;
	private static final int ONLY_ONE_ZONE = 1;
	/**
	 * Columns read back by handleUpdate and handleLargeUpdate from the cursor that
	 * getPaperByPubDate returns, so each column those methods look up must be listed here.
	 */
	private static final String[] PAPER_COLUMNS = {
		 "paper_id",
		 "paper_dmz_id",
		 "paper_update_paper_dmz_id",
		 "paper_download_state",
		 "paper_pub_name",
		 "paper_pub_date"
	 };
	
	/**
	 * Element names compared against parser.getName() during parsing.
	 */
	interface HomeTags {
		String HOME = "home", HELP = "help", ADS = "ads", SPLASHES = "splashes", SPLASH = "splash", POST_SPLASHES = "postsplashes", POST_SPLASH = "postsplash", TIME = "time", PAPERS = "papers", PAPER = "paper",
		ID = "id", ADDITIONS = "additions", ADDITION = "addition", BOOKS = "books", BOOK = "book", PUB_NAME = "pubName", REGIONS = "regions", EDITION = "edition", PREVIEW_URL = "previewUrl";
	}
	
	private final Context context;
	private final ContentResolver contentResolver;
	private final PaperDao paperDao;
	/**
	 * Both URIs are built in the constructor from the authority returned by DB.getUriForPubCode,
	 * and every insert in this class goes through one of them.
	 */
	private final Uri paperUri;
	private final Uri bookUri;
	
	/**
	 * Synchronized so that concurrent first calls build a single instance; the context passed on
	 * later calls is ignored.
	 */
	public synchronized static HomeXmlService getInstance(Context context) {
		if(instance==null) {
			instance = new HomeXmlService(context);
		}
		return instance;
	}
	
	/**
	 * Returns the local row id of the first paper in the document, or null when it lists no
	 * papers; parse, database and version exceptions propagate to the caller.
	 */
	public Long storeHomeXml(String homeXmlUrl, boolean onEditionChange, NewestPaperHandler newestPaperHandler) throws IOException, XmlPullParserException, ZoneInvalidException, AppVersionDeprecatedException {
		XmlPullParser xmlPullParser = PullParserUtil.getUrlStreamParser(homeXmlUrl);
		List<HomePaperDto> homePaperDtos = parseAndHandleHome(xmlPullParser, onEditionChange, newestPaperHandler);
		return getFirstPaperId(homePaperDtos);
	}
	
	protected static Long getFirstPaperId(List<HomePaperDto> homePaperDtos) {
		// Null for a null or empty list, otherwise the paperId that parseAndHandleHomePaper set on
		// the first entry.
		return homePaperDtos!=null&&homePaperDtos.size()>0?homePaperDtos.iterator().next().getPaperId():null;
	}
	
	/**
	 * Reads the dmz id of every paper and addition the kiosk query returns; a null cursor yields
	 * an empty set, and the cursor is closed even if reading throws.
	 */
	public Set<Long> getAvailablePaperDmzIdsFromDb() {
		
		Set<Long> availablePaperDmzIds = new HashSet<Long>();
		
		Cursor kioskPapers = 
			PaperDao.getInstance(context).getPapersAndAdditionsAvailableInKiosk(new String[] { "paper_dmz_id" });
		
		if(kioskPapers!=null) {
			try {
				int paperDmzIdx = kioskPapers.getColumnIndexOrThrow("paper_dmz_id");
				while(kioskPapers.moveToNext()) {
					availablePaperDmzIds.add(kioskPapers.getLong(paperDmzIdx));
				}
			} finally {
				CursorUtil.closeQuietly(kioskPapers);
			}
		}
		
		return availablePaperDmzIds;
	}
	
	/**
	 * The first parsed paper is taken as the newest and the last as the oldest; their publication
	 * dates go to preferences once the whole document has been read.
	 */
	protected List<HomePaperDto> parseAndHandleHome(final XmlPullParser parser, boolean onEditionChange, NewestPaperHandler newestPaperHandler) throws XmlPullParserException, IOException, ZoneInvalidException, AppVersionDeprecatedException {

		HomePaperDto newestPaper = null;
		HomePaperDto oldestPaper = null;
		
		List<HomePaperDto> homePapers = new ArrayList<HomePaperDto>(NR_OF_HOME_PAPERS);
		boolean appVersionDeprecated = false;
		
		// Each pass handles the next tag from goToNextTag; a handled tag uses continue so that
		// only one branch runs per tag.
		while(goToNextTag(parser, null)) {
			
			// > <home>
			// On edition change <home> is skipped
			if(parser.getName().equals(HomeTags.HOME)&&!onEditionChange) {
				// When onEditionChange is set, home is not validated, appVersionDeprecated stays
				// false and the tag drops through to the checks below without effect.
				appVersionDeprecated = validateAppVersion(parser);
				continue;
			}
			
			// > <help>
			if(parser.getName().equals(HomeTags.HELP)) {
				// Help is handled before the deprecation check, so its resources are downloaded
				// even for a deprecated app; parseHelp then throws in that case.
				parseHelp(parser, appVersionDeprecated);
				continue;
			}
			
			// After a deprecated home tag, the first tag that is not help aborts the whole parse
			// with AppVersionDeprecatedException, so no ads or papers are stored.
			throwExceptionIfAppVersionDeprecated(appVersionDeprecated);
			
			// > <ads>
			if(parser.getName().equals(HomeTags.ADS)) {
				parseAds(parser);
				continue;
			}
			
			// > <papers>
			if(parser.getName().equals(HomeTags.PAPERS)) {
			
				// Collects the dmz ids of the papers and, through parseAddition, of their
				// additions; it replaces the app-wide set once the papers element ends.
				Set<Long> paperDmzIds = new HashSet<Long>();
				
				while(goTo(parser, HomeTags.PAPER, HomeTags.PAPERS)) {
					
					// > <paper> 
					
					boolean firstPaper = newestPaper==null;
					
					// firstPaper is computed before newestPaper is set, so only the first paper of
					// the document parses all regions and may raise ZoneInvalidException.
					HomePaperDto paperDto = parseAndHandleHomePaper(parser, firstPaper, paperDmzIds);			
					homePapers.add(paperDto);
					oldestPaper = paperDto;
					
					if(firstPaper) {
						newestPaper = paperDto;
						// The handler receives the local row id of the first paper, and only on a
						// normal load, not on an edition change.
						if(newestPaperHandler!=null&&!onEditionChange) {
							newestPaperHandler.handleNewestPaper(newestPaper.getPaperId());
						}
					}
					
					paperDmzIds.add(paperDto.getDmzPaperId());
				}
				
				// Overwrites rather than merges, so the app-wide set reflects only the last papers
				// element parsed.
				PaperApp.availablePaperDmzIds = paperDmzIds;	
			}
		}
		
		// Nothing is written when no paper was parsed or a paper has no publication date; see
		// setPreferenceValue.
		setPreferenceValue(newestPaper, Preferences.NEWEST_HOME_PUB_DATE);
		setPreferenceValue(oldestPaper, Preferences.OLDEST_HOME_PUB_DATE);
		
		return homePapers;
	}
	
	private void throwExceptionIfAppVersionDeprecated(boolean appVersionDeprecated) throws AppVersionDeprecatedException {
		if(appVersionDeprecated) throw new AppVersionDeprecatedException();
	}

	/**
	 * The app is deprecated when minVersion is above PaperApp.version, for example minVersion
	 * "12.7" becomes 12, and with app version 11 this returns true. Otherwise, and only when
	 * launched from home, PaperApp.newVersionAvailable records whether the version attribute is
	 * newer.
	 */
	private boolean validateAppVersion(XmlPullParser parser) {
		boolean appVersionDeprecated;
		Integer minVersion = getVersion(parser, "minVersion");
		if(versionNewerThanAppVersion(minVersion)) {
			appVersionDeprecated = true;
		} else {
			if(PaperApp.launchedFromHome) {
				Integer version = getVersion(parser, "version");
				PaperApp.newVersionAvailable = versionNewerThanAppVersion(version);
			}
			appVersionDeprecated = false;
		}
		return appVersionDeprecated;
	}
	
	private boolean versionNewerThanAppVersion(Integer version) {
		// A missing attribute, an unparseable value or an unknown app version all count as not
		// newer.
		return version!=null&&PaperApp.version!=null&&version>PaperApp.version;
	}
	
	private Integer getVersion(XmlPullParser parser, String versionTag) {
		String versionStr = parser.getAttributeValue(null, versionTag);
		return getVersion(versionStr);
	}
	
	/**
	 * Truncates a decimal string to its integer part, so "3.9" gives 3. An empty string gives
	 * null, and a value Double.valueOf rejects throws a RuntimeException that is caught, which
	 * also gives null.
	 */
	protected static Integer getVersion(String versionStr) {
		if(StringUtils.isNotEmpty(versionStr)) {
			try {
				return (int)Math.floor(Double.valueOf(versionStr));
			} catch(RuntimeException e) {
				// Not a valid version, treated as no version
			}
		}
		return null;
	}
	
	/**
	 * The help version and url attributes go to DmzUtil with the app version; the deprecation
	 * exception is thrown only after that download call returns.
	 */
	private void parseHelp(final XmlPullParser parser, boolean appVersionDeprecated) throws AppVersionDeprecatedException {
		
		String newHelpVersion = parser.getAttributeValue(null, "version");
		String resourceUrl = parser.getAttributeValue(null, "url");
		
		DmzUtil.downloadDmzResources(context, resourceUrl, newHelpVersion, PaperApp.version);
		
		throwExceptionIfAppVersionDeprecated(appVersionDeprecated);
	}
	
	/**
	 * Only splashes and postsplashes children are acted on; any other tag inside ads is passed
	 * over by the loop.
	 */
	private void parseAds(final XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		while(goToNextTag(parser, HomeTags.ADS)) 
		{
			// > <splashes>
			if(parser.getName().equals(HomeTags.SPLASHES)&&goTo(parser, HomeTags.SPLASH, HomeTags.SPLASHES)) 
			{
				parseAndHandleSplash(parser);
			}
			// > <postsplashes>
			else if(parser.getName().equals(HomeTags.POST_SPLASHES)&&goTo(parser, HomeTags.POST_SPLASH, HomeTags.POST_SPLASHES))
			{
				parseAndHandlePostSplash(parser);
			}
		}
	}
	
	/**
	 * The splash is shown only for a positive time attribute. In that case each url child is
	 * downloaded and a broadcast carrying the time goes to AdsReceiver after the splash element is
	 * read.
	 */
	private void parseAndHandleSplash(final XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		int time = getTime(parser);
		if(time>0)
		{
			while(goToNextTag(parser, HomeTags.SPLASH)) 
			{
				if("url".equals(parser.getName()))
				{
					String url = nextText(parser);
					
					downloadSplash(url);
				}
			}
			
			Intent intent = AdsReceiver.createSplashIntent(time);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Skips a null url or a url whose file already exists. Otherwise the previous splash file is
	 * removed before the new one is created. Download failures are swallowed, so the broadcast in
	 * parseAndHandleSplash is still sent.
	 */
	private void downloadSplash(String url) 
	{
		if(url!=null&&!AssetUtil.splashAdExists(context, url))
		{
			IOUtils.deleteFileQuietly(AssetUtil.getSplashAd(context));
			try {				
				DownloadUtil.downloadFile(url, AssetUtil.createSplashAd(context, url));
			} catch (IOException e) {
				// Splash ad is optional, ignore download errors
			}
		}
	}
	
	/**
	 * Works like parseAndHandleSplash, but keeps separate portrait and landscape files, chosen by
	 * the child tag name.
	 */
	private void parseAndHandlePostSplash(final XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		int time = getTime(parser);
		if(time>0)
		{
			while(goToNextTag(parser, HomeTags.POST_SPLASH)) 
			{	
				String tag = parser.getName();
				
				if("portraitUrl".equals(tag))
				{
					String portraitUrl = nextText(parser);
					downloadPostSplash(portraitUrl, false);
				}
				else if("landscapeUrl".equals(tag))
				{
					String landscapeUrl = nextText(parser);
					downloadPostSplash(landscapeUrl, true);
				}
			}
			
			Intent intent = AdsReceiver.createPostSplashIntent(time);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
	
	/**
	 * The time attribute must be an integer; any other value throws NumberFormatException out of
	 * the ad parse.
	 */
	private int getTime(XmlPullParser parser) {
		return Integer.parseInt(parser.getAttributeValue(null, HomeTags.TIME));
	}
	
	/**
	 * The landscape flag selects which of the two stored post-splash files is checked, deleted and
	 * replaced.
	 */
	private void downloadPostSplash(String url, boolean landscape) {
		
		if(url!=null&&!AssetUtil.postSplashAdExists(context, url, landscape))
		{
			IOUtils.deleteFileQuietly(AssetUtil.getPostSplashAd(context, landscape));
			try {				
				DownloadUtil.downloadFile(url, AssetUtil.createPostSplashAd(context, url, landscape));
			} catch (IOException e) {
				// Post splash ad is optional, ignore download errors
			}
		}
	}
	
	/**
	 * The returned dto carries the local row id: a new insert, the matched existing row, or the
	 * row that replaced it.
	 */
	private HomePaperDto parseAndHandleHomePaper(final XmlPullParser parser, boolean firstPaper, Set<Long> paperDmzIds) throws IOException, XmlPullParserException, ZoneInvalidException {
		HomePaperDto paperDto = parseHomePaper(parser, firstPaper, paperDmzIds);
		long newPaperId = saveOrHandleUpdate(paperDto, firstPaper);
		paperDto.setPaperId(newPaperId);
		return paperDto;
	}

	/**
	 * Looks up a stored paper with the same publication date and zone code; if one is found,
	 * handleUpdate decides what happens to it. The finally block closes the cursor even on the
	 * early return, and when nothing matches the paper is inserted as new.
	 */
	private long saveOrHandleUpdate(HomePaperDto paperDto, boolean firstPaper) throws IOException {
		Cursor paperCursor = paperDao.getPaperByPubDate(paperDto.getPubDate(), paperDto.getZoneCode(), PAPER_COLUMNS);
		if(paperCursor!=null) {
			try {
				if(paperCursor.moveToNext()) {
					return handleUpdate(paperCursor, paperDto, firstPaper);
				}
			} finally {
				CursorUtil.closeQuietly(paperCursor);
			}
		}
		return saveHomePaper(paperDto);
	}
	
	/**
	 * The dmz id comes from the required id attribute and is parsed with Long.parseLong, so a
	 * missing or non-numeric id throws. Child tags may come in any order because each is matched
	 * by name.
	 */
	private HomePaperDto parseHomePaper(final XmlPullParser parser, boolean firstPaper, Set<Long> paperDmzIds) throws IOException, XmlPullParserException, ZoneInvalidException
	{
		HomePaperDto paperDto = new HomePaperDto();
		paperDto.setDmzPaperId(Long.parseLong(parser.getAttributeValue(null, HomeTags.ID)));
		paperDto.setUpdateTypeStr(parser.getAttributeValue(null, "updateType"));
		
		while(goToNextTag(parser, HomeTags.PAPER)) {
			
			String name = parser.getName();
			
			// > <price>
			if("price".equals(name)) {
				paperDto.setProductId(nextText(parser));
			}
			//> <updateTitle>
			else if("updateTitle".equals(name)) {
				paperDto.setUpdateTitle(nextText(parser));
			}
			//> <updateText>
			else if("updateText".equals(name)) {
				paperDto.setUpdateText(nextText(parser));
			}
			// > <pubName>
			else if(name.equals(HomeTags.PUB_NAME)) {
				paperDto.setPubName(nextText(parser));
			}
			// > <pubDate>
			else if("pubDate".equals(name)) {
				paperDto.setPubDate(DateUtil.homePaperPubDateStringToMs(nextText(parser)));
			}
			// > <books>
			else if(name.equals(HomeTags.BOOKS)) {
				paperDto.getBooks().addAll(parseBooks(parser));
			}
			// > <additions>
			else if(HomeTags.ADDITIONS.equals(name)) {
				parseAdditions(parser, paperDto, paperDmzIds);
			}
			// > <regions>
			else if(name.equals(HomeTags.REGIONS)) {
				
				// The preferred zone code is read once per regions element; when it is null, no
				// zone matches and only the first paper's invalid-zone handling or the first-zone
				// fallback applies.
				String prefZoneCode = PaperApp.zoneCode;
				
				if(firstPaper) {
					
					// Parse all regions and edition for pref region
					AllZonesResult allZonesResult = parseRegionsForAllZones(parser, prefZoneCode);
					
					// Store all regions in db
					saveZones(allZonesResult.allZones);
					
					// Zone is null when pref zone is not found.
					if(allZonesResult.zone!=null) {
						handleZone(paperDto, allZonesResult.zone);
					} else {
						handleInvalidZone(paperDto, allZonesResult);
					}
					
				} else {
					// Other papers only parse the pref zone, or the first zone
					handleZone(paperDto, parseRegionsForZoneOrFirst(parser, prefZoneCode));
				}
			}
		}
		
		// Runs after every child has been read, so both the price and the additions are known
		// whatever their order in the XML.
		paperDto.setProductIdOnAdditions();
		setFirstBookPreviewUrl(paperDto);
		
		return paperDto;
	}

	/**
	 * Picks the book with the lowest book_sort_nr and copies its preview URL onto the paper. For
	 * sort numbers 3, 1 and 2 the book with 1 wins, and on a tie the earlier book is kept.
	 * getAsInteger converts the string stored by parseBook.
	 */
	private void setFirstBookPreviewUrl(HomePaperDto paper) {
		if(paper.getBooks()!=null) {
			ContentValues firstBook = null;
			Integer sortNrOfFirstBook = null;
			for(ContentValues book : paper.getBooks()) {
				if(sortNrOfFirstBook==null||book.getAsInteger("book_sort_nr")<sortNrOfFirstBook) {
					firstBook = book;
					sortNrOfFirstBook = firstBook.getAsInteger("book_sort_nr");
				}
			}
			if(firstBook!=null) {
				paper.getValues().put("paper_preview_url", firstBook.getAsString("book_preview_url"));
			}
		}
	}
	
	/**
	 * When the dmz id is the same, only the additions are reconciled. When it differs, an
	 * undownloaded paper is replaced by the new one, and a downloaded first paper with updateType
	 * LARGE, in any case, gets an update offer. Any other downloaded paper is left as it is and
	 * keeps its id.
	 */
	private long handleUpdate(Cursor paperCursor, HomePaperDto paperDto, boolean isFirstPaper) throws IOException {
		final int paperIdIdx = paperCursor.getColumnIndexOrThrow("paper_id");
		final int dmzIdIdx = paperCursor.getColumnIndexOrThrow("paper_dmz_id");
		final int pubDateIdx = paperCursor.getColumnIndexOrThrow("paper_pub_date");

		long existingPaperId = paperCursor.getLong(paperIdIdx);
		
		long existingPaperDmzId = paperCursor.getLong(dmzIdIdx);
		if(existingPaperDmzId==paperDto.getDmzPaperId()) 
		{
			handleAdditions(paperDto, existingPaperId, paperCursor.getLong(pubDateIdx));
		}
		else 
		{
			int downloadStateIdx = paperCursor.getColumnIndexOrThrow("paper_download_state");
			boolean downloadedPaperToUpdate = DownloadState.isDownloaded(paperCursor.getInt(downloadStateIdx));
			
			// If paper not downloaded, replace with new paper.
			if(!downloadedPaperToUpdate) {				
				existingPaperId = replacePaperToUpdateWithNewPaper(existingPaperId, paperDto);	
			} 
			// If paper downloaded AND is first paper AND is large -> offer large update
			else if(isFirstPaper&&paperDto.getUpdateTypeStr()!=null&&"LARGE".equalsIgnoreCase(paperDto.getUpdateTypeStr())) {
				handleLargeUpdate(paperDto, paperCursor, existingPaperId);
			}
		}
		
		return existingPaperId;
	}

	/**
	 * Used both for matched papers and, from saveHomePaper, for freshly inserted ones, so stored
	 * additions with the same publication date are reconciled in either case. Nothing happens when
	 * the cursor is null.
	 */
	private void handleAdditions(HomePaperDto paperDto, long existingParentId, long pubDate) {
		Cursor additionCursor = paperDao.getAdditionsForPubDate(pubDate, new String[] { "paper_id", "paper_dmz_id", "paper_download_state" });
		if(additionCursor!=null) {
			try {
				
				List<Long> additionDmzIdsInDb = deleteUnavailableAdditions(paperDto, additionCursor, existingParentId);
				
				// Example: book ids 1, 2 -> first addition will get sort number 2, second addition will get sort number 3, etc...
				int sortNr = additionDmzIdsInDb.size()+paperDto.getBooks().size();
				
				saveNewAdditions(paperDto, sortNr, additionDmzIdsInDb, existingParentId);
			} finally {
				CursorUtil.closeQuietly(additionCursor);
			}
		}
	}

	// Return dmz ids of the additions in the database that are kept: downloaded ones and ones still in the xml.
	private List<Long> deleteUnavailableAdditions(HomePaperDto paperDto, Cursor additionCursor, long existingParentId) {
		
		final int paperIdIdx = additionCursor.getColumnIndexOrThrow("paper_id");
		final int dmzIdIdx = additionCursor.getColumnIndexOrThrow("paper_dmz_id");
		final int downloadStateIdx = additionCursor.getColumnIndexOrThrow("paper_download_state");
		
		List<Long> additionDmzIdsInDb = new ArrayList<Long>();
		while(additionCursor.moveToNext()) {
			
			Long savedAdditionDmzId = additionCursor.getLong(dmzIdIdx);
			long savedAdditionPaperId = additionCursor.getLong(paperIdIdx);
			
			boolean additionDownloaded = DownloadState.isDownloaded(additionCursor.getInt(downloadStateIdx));
			
			if(additionDownloaded) {
				paperDao.updateAdditionParentIdAndAvailability(savedAdditionPaperId, existingParentId, paperContainsAddition(paperDto, savedAdditionDmzId));
				additionDmzIdsInDb.add(savedAdditionDmzId);
			}	
			else {
				if(paperContainsAddition(paperDto, savedAdditionDmzId)) {
					additionDmzIdsInDb.add(savedAdditionDmzId);
				}
			}
		}
		
		return additionDmzIdsInDb;
	}

	/**
	 * Linear search on paper_dmz_id; each parsed addition is expected to carry that key, as
	 * parseAddition always sets it.
	 */
	private boolean paperContainsAddition(HomePaperDto paperDto, Long savedAdditionDmzId) {
		for(ContentValues values : paperDto.getAdditions()) {
			Long additionDmzId = values.getAsLong("paper_dmz_id");
			if(additionDmzId.equals(savedAdditionDmzId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The sort number is passed through storeAddition, which advances it only when an insert
	 * succeeds, so numbering stays contiguous when an addition fails.
	 */
	private void saveNewAdditions(HomePaperDto paperDto, int sortNr, List<Long> additionDmzIdsInDb, Long paperId) {
		for(ContentValues parsedAddition : paperDto.getAdditions()) {
			if(!additionAlreadySaved(parsedAddition, additionDmzIdsInDb)) {
				sortNr = storeAddition(paperId, paperDto.getPubDate(), sortNr, parsedAddition);
			}
		}
	}
	
	/**
	 * Matches on paper_dmz_id against the dmz ids kept by deleteUnavailableAdditions, so those
	 * additions are not inserted twice.
	 */
	private boolean additionAlreadySaved(final ContentValues addition, List<Long> alreadySavedAdditions) {
		for(Long savedAdditionDmzId : alreadySavedAdditions) {
			Long additionDmzId = addition.getAsLong("paper_dmz_id");
			if(additionDmzId.equals(savedAdditionDmzId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The new paper is saved before the old one is deleted, so if saving throws, the existing row
	 * stays and the exception propagates.
	 */
	private long replacePaperToUpdateWithNewPaper(final long existingPaperId, HomePaperDto paperDto) throws IOException {
		
		long newPaperId = saveHomePaperAndDownloadFirstPageOfBooks(paperDto);
		
		PaperApp.paperService.deletePapers(new long[]{existingPaperId}, DeleteType.DELETE_FROM_KIOSK_IF_NOT_AVAILABLE, PaperApp.zoneCode);
		
		return newPaperId;
	}
	
	/**
	 * Every edition becomes a Zone numbered 0, 1, 2 in document order. Books are parsed only for
	 * the first edition whose code equals the preferred code. zone stays null when the preferred
	 * code is null or absent.
	 */
	private AllZonesResult parseRegionsForAllZones(final XmlPullParser parser, final String prefZoneCode) throws IOException, XmlPullParserException {
		
		AllZonesResult result = new AllZonesResult();
		
		boolean parsedBooks = false;
		int sortNr = 0;
		
		while(goTo(parser, HomeTags.EDITION, HomeTags.REGIONS)) {
		
			Zone zone = getZone(parser);
			zone.setSortNumber(sortNr++);
			result.allZones.add(zone);
			
			// Store pref zone edition
			if(!parsedBooks&&prefZoneCode!=null&&zone.getCode().equals(prefZoneCode)) {
				parsedBooks = true;
				parseEdition(parser, zone);
				result.zone = zone;
			} 
		}
		
		return result;
	}

	// Zone is zone with zoneCodeToFind, or first zone if no zone code to find is passed in or zone could not be found.
	private Zone parseRegionsForZoneOrFirst(final XmlPullParser parser, final String zoneCodeToFind) throws IOException, XmlPullParserException {
		
		Zone firstZone = null;
		Zone zone;
		
		while(goTo(parser, HomeTags.EDITION, HomeTags.REGIONS)) {
			
			zone = getZone(parser);
			
			// Store first zone edition
			
			boolean noFirstZoneYet = firstZone==null;
			
			if(noFirstZoneYet) {
				parseEdition(parser, zone);
				firstZone = zone;
			}
			
			// Without a zone code to find the first zone is used, otherwise the matching zone
			if(zoneCodeToFind==null||zone.getCode().equals(zoneCodeToFind)) {
				
				if(!noFirstZoneYet) {
					parseEdition(parser, zone);
				}
				
				// Skips the remaining editions so that the caller resumes after the regions
				// element.
				PullParserUtil.goToClosingTag(parser, HomeTags.REGIONS);
				return zone;
			}
		}
		
		return firstZone;
	}
	
	/**
	 * Only books and previewUrl are read from an edition; other children are passed over.
	 */
	private void parseEdition(XmlPullParser parser, Zone zone) throws IOException, XmlPullParserException {
		while(goToNextTag(parser, HomeTags.EDITION)) {
		
			// > <books>
			if(parser.getName().equals(HomeTags.BOOKS)) {
				zone.setBooks(parseBooks(parser));
			}
			// > <previewUrl>
			else if(parser.getName().equals(HomeTags.PREVIEW_URL)) {
				zone.setPreviewUrl(nextText(parser));
			}
		}
	}
	
	private Zone getZone(final XmlPullParser parser) {
		return new Zone(parser.getAttributeValue(null, "code"), parser.getAttributeValue(null, "name"));
	}
	
	/**
	 * Returns an empty list when the books element holds no book tags.
	 */
	private List<ContentValues> parseBooks(final XmlPullParser parser) throws IOException, XmlPullParserException {
		List<ContentValues> books = new ArrayList<ContentValues>();
		// <book>
		while(goTo(parser, HomeTags.BOOK, HomeTags.BOOKS)) {
			books.add(parseBook(parser));
		}
		return books;
	}
	
	/**
	 * Attribute values are stored as strings under their database column names; the product
	 * attribute becomes section_id.
	 */
	private ContentValues parseBook(final XmlPullParser parser) 
			throws IOException, XmlPullParserException {
		
		ContentValues cv = new ContentValues();
		
		cv.put("book_first_page_id", parser.getAttributeValue(null, "pageId"));
		cv.put("book_sort_nr", parser.getAttributeValue(null, "sortNr"));
		cv.put("section_id", parser.getAttributeValue(null, "product"));
		
		while(PullParserUtil.goToNextTag(parser, HomeTags.BOOK)) {
			String name = parser.getName();
			
			// > <thumbUrl>
			if("thumbUrl".equals(name)) {
				cv.put("book_thumb_url", nextText(parser));
			}
			// > <previewUrl>
			else if(HomeTags.PREVIEW_URL.equals(name)) {
				cv.put("book_preview_url", nextText(parser));
			}
		}
		
		return cv;
	}
	
	/**
	 * An addition whose regions contain no edition is dropped, but parseAddition has already added
	 * its dmz id to paperDmzIds.
	 */
	private void parseAdditions(final XmlPullParser parser, HomePaperDto paperDto, Set<Long> paperDmzIds) throws IOException, XmlPullParserException {
		
		// <addition>
		while(goTo(parser, HomeTags.ADDITION, HomeTags.ADDITIONS)) {
			ContentValues addition = parseAddition(parser, paperDto.getDmzPaperId(), paperDmzIds);
			if(addition!=null) {
				paperDto.addAddition(addition, 0);
			}
		}
	}
	
	/**
	 * paper_parent_id starts out as the parent's dmz id; storeAddition overwrites it with the
	 * local parent row id before insert. New additions start with download state 0.
	 */
	private ContentValues parseAddition(final XmlPullParser parser, final long parentPaperDmzId, Set<Long> paperDmzIds) throws IOException, XmlPullParserException {
		
		ContentValues cv = new ContentValues();
		Long dmzId = Long.valueOf(parser.getAttributeValue(null, HomeTags.ID));
		
		paperDmzIds.add(dmzId);
		
		cv.put("paper_dmz_id", dmzId);
		cv.put("paper_download_state", 0);
		cv.put("paper_parent_id", parentPaperDmzId);
		
		while(goToNextTag(parser, HomeTags.ADDITION)) {
			// > <pubName>
			if(parser.getName().equals(HomeTags.PUB_NAME)) {
				cv.put("paper_pub_name", nextText(parser));
			}
			// > <regions>
			else if(parser.getName().equals(HomeTags.REGIONS)) {
				Zone firstZone = parseRegionsForZoneOrFirst(parser, null);
				if(firstZone!=null) {
					cv.put("paper_zone_code", firstZone.getCode());
					cv.put("paper_zone_name", firstZone.getName());
					cv.put("paper_preview_url", firstZone.getPreviewUrl());
				} else {
					// Returning early leaves any remaining children of this addition unread here.
					return null;
				}
			}
		}
		return cv;
	}
	
	/**
	 * On a socket timeout or refused connection, a no-connection dialog is shown and the same
	 * exception is rethrown; the paper row has already been inserted by then.
	 */
	public long saveHomePaperAndDownloadFirstPageOfBooks(HomePaperDto paperDto) throws IOException {
		try {
			long newPaperId = saveHomePaper(paperDto);
			PaperApp.assetStorageService.downloadFirstPageOfBooks(null);
			return newPaperId;
		} catch(SocketTimeoutException|ConnectException e) {
			logAndShowNoInternetConnectionDialog(e);
			throw e;
		}
	}

	private void logAndShowNoInternetConnectionDialog(Exception e) {
		Log.e(TAG, "No internet connection", e);
		DialogUtil.showDialog(PaperApp.activity, Dialogs.NO_CONNECTION);
	}
	
	/**
	 * Inserts the paper row, then its books with the new id, then reconciles and inserts additions
	 * under that id and the paper's publication date.
	 */
	public long saveHomePaper(HomePaperDto paperDto) {
		long newPaperId = ContentUris.parseId(contentResolver.insert(paperUri, paperDto.getValues()));
		storeBooks(paperDto.getBooks(), newPaperId);
		handleAdditions(paperDto, newPaperId, paperDto.getPubDate());
		return newPaperId;
	}
	
	/**
	 * Mutates each book ContentValues in place by adding the owning paper id before insert.
	 */
	private void storeBooks(List<ContentValues> books, long paperId) {
		for(ContentValues book : books)
		{
			book.put("book_paper_id", paperId);
			contentResolver.insert(bookUri, book);
		}
	}
	
	/**
	 * When addition could not be inserted the sort nr is not incremented.
	 */
	private int storeAddition(long paperId, Long pubDateMs, int sortNr, ContentValues addition) {
		
		Long additionId = null;
		
		try {
			
			addition.put("paper_parent_id", paperId);
			addition.put("paper_pub_date", pubDateMs);
			additionId = ContentUris.parseId(contentResolver.insert(paperUri, addition));
			
			// No xml books available for additions, create dummy book and insert into db.
			ContentValues book = createMissingXmlBookForAddition(additionId, addition, sortNr);
			contentResolver.insert(bookUri, book);
			
			sortNr++;
		} catch(RuntimeException e) {
			Log.e(TAG, "Addition could not be inserted into db. Skipping addition... [addition: " + addition + "]", e);
			if(additionId!=null) {
				paperDao.delete(additionId);
			}
		}
		
		return sortNr;
	}

	/**
	 * The book takes its preview URL from the addition's first zone and the sort number passed in.
	 */
	private static ContentValues createMissingXmlBookForAddition(long additionId, ContentValues addition, int sortNr) {
		ContentValues book = new ContentValues();
		book.put("book_paper_id", additionId);
		book.put("book_preview_url", addition.getAsString("paper_preview_url"));
		book.put("book_sort_nr", sortNr);
		return book;
	}

	/**
	 * The offer is skipped when the dmz id already recorded in paper_update_paper_dmz_id equals
	 * the new one, so each new dmz paper is offered once; a null recorded id always leads to an
	 * offer.
	 */
	private void handleLargeUpdate(HomePaperDto paperDto, Cursor paperCursor, long existingPaperId) {
		int updatePaperDmzIdIdx = paperCursor.getColumnIndexOrThrow("paper_update_paper_dmz_id");
		
		// Only offer the large update when it was not offered yet for this dmz paper
		Long updatePaperDmzId = CursorUtil.getLong(paperCursor, updatePaperDmzIdIdx);
		if(updatePaperDmzId==null||!updatePaperDmzId.equals(paperDto.getDmzPaperId())) {
			PaperApp.largeUpdateAvailable = true;
			showLargeUpdateDialog(paperDto, existingPaperId);
		}
	}
	
	/**
	 * The visible-dialog flag stops a second dialog. The new dmz id is written to the existing row
	 * before showing, which is what handleLargeUpdate checks on later loads. A RuntimeException
	 * clears the flag so a later load can try again.
	 */
	private void showLargeUpdateDialog(HomePaperDto paperDto, long existingPaperId) {
		if(!PaperApp.largeUpdateVisibleDialog) {
			try {
				PaperApp.largeUpdateVisibleDialog = true;
				paperDao.updateDmzPaperUpdateInfo(existingPaperId, paperDto.getDmzPaperId());
				Bundle args = new Bundle();
				args.putParcelable("ARG_PAPER", paperDto);
				args.putLong("ARG_EXISTING_PAPER_ID", existingPaperId);
				DialogUtil.showDialog(PaperApp.activity, 18, args);
			} catch(RuntimeException e) {
				PaperApp.largeUpdateVisibleDialog = false;
			}
		}
	}
	
	/**
	 * Reached only for the first paper when the preferred zone is absent. With exactly one zone,
	 * that zone is adopted and saved to the EDITION preference; with zero or several zones,
	 * ZoneInvalidException carries the full list.
	 */
	private void handleInvalidZone(HomePaperDto dto, AllZonesResult allZonesResult) throws ZoneInvalidException {
		if(allZonesResult.allZones.size()!=ONLY_ONE_ZONE) {
			throw new ZoneInvalidException(allZonesResult.allZones);
		}
		
		Zone firstZone = allZonesResult.allZones.get(FIRST_ZONE);
		
		Preferences.EDITION.setValue(context, firstZone.getCode());
		
		handleZone(dto, firstZone);
	}
	
	/**
	 * Appends the zone's books to those already on the paper; a zone whose edition was never
	 * parsed adds none but still sets the code and name.
	 */
	private void handleZone(HomePaperDto dto, final Zone zone) {
		if(zone.getBooks()!=null) {
			dto.getBooks().addAll(zone.getBooks());
		}
		dto.setZoneCode(zone.getCode());
		dto.setZoneName(zone.getName());
	}
	
	/**
	 * Stores the publication date as milliseconds in decimal text; a null dto or a null date
	 * leaves the preference unchanged.
	 */
	private void setPreferenceValue(HomePaperDto homePaperDto, Preferences pref) {
		if(homePaperDto!=null) {
			Long pubDateMs = homePaperDto.getPubDate();
			if(pubDateMs!=null) {
				pref.setValue(context, pubDateMs.toString());
			}
		}
	}
	
	/**
	 * Deletes every existing zone row before inserting, so the table holds only the zones from
	 * this document, in their assigned sort order.
	 */
	private void saveZones(final List<Zone> zones) {
		PaperDatabase paperdb = new PaperDatabase(context);
		SQLiteDatabase db = paperdb.getWritableDatabase();
		db.beginTransaction();
		try {
			String zoneTable = DB.Table.ZONES.getName();
			db.delete(zoneTable, null, null);
			for(Zone zone : zones) {
				db.insert(zoneTable, null, zone.getContentValues());
			}
			db.setTransactionSuccessful();
		} finally {
			DbUtil.close(db);
		}
	}

	/**
	 * zone is the preferred-code match or null, and allZones lists every edition in document
	 * order.
	 */
	private class AllZonesResult { 
		private Zone zone; 
		private final ArrayList<Zone> allZones = new ArrayList<Zone>();
	}
	
	/**
	 * The authority depends on the context's publication code and is resolved once, so the URIs
	 * never change for this instance.
	 */
	public HomeXmlService(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.paperDao = PaperDao.getInstance(context);
		String authority = DB.getUriForPubCode(context);
		this.paperUri = DB.PAPER.getContentUri(authority);
		this.bookUri = DB.BOOK.getContentUri(authority);
	}
}
