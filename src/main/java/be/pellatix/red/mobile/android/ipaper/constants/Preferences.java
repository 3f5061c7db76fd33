/*
 * Defines each stored app setting as an enum constant whose name is its key in the default
 * SharedPreferences. Each constant carries an optional title string resource, a value type and a
 * default. Reads and writes go through the nested PrefType, which picks the typed getter or putter
 * and casts values to match. Settings screens call setTitleAndSummary to label a Preference.
 * Constants override setSummary, setTitle or setValue where the label or a side effect differs
 * from the plain typed behavior.
 */
package be.pellatix.red.mobile.android.ipaper.constants;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import be.pellatix.red.mobile.android.R;
import be.pellatix.red.mobile.android.ipaper.PaperApp;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ZoneDao;
import be.pellatix.red.mobile.android.ipaper.util.RString;

public enum Preferences {
	/**
	 * This is an untitled int that defaults to -1, so a never-written value reads as unknown.
	 */
	APP_VERSION_WHEN_STORED_DMZ_RES(null, PrefType.INT, Constants.UNKNOWN_INT),
	/**
	 * The no-argument constructor makes an untitled string setting with an empty-string default.
	 */
	HELP_VERSION(),

	/**
	 * The summary is built from the app name and the subscription word with a space between, and
	 * the stored value plays no part in it.
	 */
	SUBSCRIPTION_USER(R.string.subscription_data) {
		@Override
		protected void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context) {
			String appName = _context.getResources().getString(R.string.app_name);
			String subscriptionString = _context.getResources().getString(R.string.subscription);
			_pref.setSummary(appName + " " + subscriptionString);
		}
	},
	/**
	 * It shares SUBSCRIPTION_USER's title resource but always shows the fixed logout summary.
	 */
	LOGOUT(R.string.subscription_data) {
		@Override
		protected void setSummary(final SharedPreferences prefs, final Preference pref, final Context context) {
			pref.setSummary(R.string.subscription_logout);
		}
	},
	SUBSCRIPTION_PASSWORD(),

	EDITION(R.string.edition) {
		@Override
		protected void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context) {
			// The stored value is a zone code (empty when unset); ZoneDao turns it into the zone
			// name shown as the summary.
			String zoneCode = _prefs.getString(_pref.getKey(), "");
			_pref.setSummary(ZoneDao.getInstance(_context).getZoneNameFromZoneCode(zoneCode));
		}

		@Override
		public void setValue(Context _context, Object _value) {
			// The value is written first and then mirrored into the static PaperApp.zoneCode, so
			// the in-memory code follows every write.
			super.setValue(_context, _value);
			updateZoneCode(_value);
		}

		@Override
		public void setValue(Editor _editor, Object _value) {
			// The Editor variant updates PaperApp.zoneCode at once, even though the caller may
			// commit the editor later or not at all.
			super.setValue(_editor, _value);
			updateZoneCode(_value);
		}

		private void updateZoneCode(Object _value) {
			// The value must be a String, since any other type throws ClassCastException; null
			// sets zoneCode to null.
			PaperApp.zoneCode = (String) _value;
		}

	},
	/**
	 * The value is stored as an int percentage with default 100, and getPreferredFontSize scales
	 * the base size by it.
	 */
	FONT_SIZE_PERCENTAGE(R.string.font_size, PrefType.INT, 100) {
		/** Default font size in percentage */
		public final Integer DEFAULT_FONT_SIZE = 100;

		@Override
		protected void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context) {
			int fontPercentage = _prefs.getInt(_pref.getKey(), DEFAULT_FONT_SIZE);
			// For example, a stored 120 shows as "120 %".
			_pref.setSummary(fontPercentage + " %");
		}

	},
	AUTOMATIC_DELETE(R.string.automatic_removal, PrefType.BOOLEAN, true) {
		@Override
		protected void setSummary(final SharedPreferences prefs, final Preference pref, final Context context) {
			// The fallback true repeats the constructor default, so the two must change together;
			// BOOLEAN's own setSummary does nothing, which is why this override exists.
			if (prefs.getBoolean(pref.getKey(), true)) {
				pref.setSummary(R.string.automatic_removal_summary_on);
			} else {
				pref.setSummary(R.string.automatic_removal_summary_off);
			}
		}

	},
	BACKGROUND_FETCH(R.string.background_fetch, PrefType.BOOLEAN, true) {

		@Override
		protected void setSummary(final SharedPreferences prefs, final Preference pref, final Context context) {
			if (prefs.getBoolean(pref.getKey(), true)) {
				pref.setSummary(R.string.background_fetch_summary_on);
			} else {
				pref.setSummary(R.string.background_fetch_summary_off);
			}
		}

	},
	DEFAULT_DOWNLOAD_OPTION(R.string.download_option, PrefType.STRING, DownloadOptionPreference.DOWNLOAD_OPTION_ASK) {

		@Override
		protected void setTitle(final Preference _pref, final Context _context) {
			super.setTitle(_pref, _context);
			// The cast requires this key to be bound to a ListPreference on the settings screen;
			// any other Preference type throws ClassCastException.
			ListPreference listPref = (ListPreference) _pref;
			listPref.setDialogTitle(R.string.download_option);
			listPref.setNegativeButtonText(RES.get(_context, R.string.cancel));
		}

		@Override
		protected void setSummary(final SharedPreferences prefs, final Preference pref, final Context context) {
			String downloadOption = prefs.getString(pref.getKey(), DownloadOptionPreference.DOWNLOAD_OPTION_ASK);
			// A value of 1 maps to always fast and 2 to always full; anything else, including 0 or
			// an unrecognised code, maps to always ask.
			if (downloadOption.equals(DownloadOptionPreference.DOWNLOAD_OPTION_FAST)) {
				pref.setSummary(R.string.download_option_always_fast);
			} else if (downloadOption.equals(DownloadOptionPreference.DOWNLOAD_OPTION_FULL)) {
				pref.setSummary(R.string.download_option_always_full);
			} else
				pref.setSummary(R.string.download_option_always_ask);
		}
	},
	/**
	 * It is titled but keeps the plain string summary, which shows the stored string or empty.
	 */
	FAQ(R.string.faq),

	INFO(R.string.info) {

		@Override
		protected void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context) {
			String version = "";
			try {
				// The summary reads "v. " then the version name, then the version code in
				// parentheses; any failure in the lookup leaves it empty.
				PackageInfo pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
				version = "v. " + pInfo.versionName + " (" + pInfo.versionCode + ")";
			} catch (Throwable e) {
			}

			_pref.setSummary(version);
		}

	},

	/**
	 * The constants from here on have no title and are used only from code; unless given a type,
	 * they are strings defaulting to empty.
	 */
	NEWEST_HOME_PUB_DATE(),
	OLDEST_HOME_PUB_DATE(),
	RANDOM_ID(),
	/**
	 * It defaults to true, so a fresh install reads as a first startup until false is written.
	 */
	IS_FIRST_STARTUP(null, PrefType.BOOLEAN, true),
	ACCESS_TOKEN(),
	REFRESH_TOKEN(),
	KRUX_SEGMENTS(),
	ADVERTISING_ID(),
	HASHED_ADVERTISING_ID(),
	/**
	 * The default must be a Long, because LONG casts the default to Long.
	 */
	LAST_VERSION_REMINDER(null, PrefType.LONG, 0L);

	private static final String DEFAULT_STRING_VALUE = "";
	private static final RString RES = RString.getInstance();

	/**
	 * A null title means setTitle leaves the Preference's own title unchanged.
	 */
	private Integer titleResourceId;
	private Object defaultValue;
	private PrefType prefType;

	private Preferences() {
		this(null);
	}

	private Preferences(Integer _titleResourceId) {
		this(_titleResourceId, PrefType.STRING, DEFAULT_STRING_VALUE);
	}

	/**
	 * The default's class must match what prefType casts to (String, Integer, Boolean or Long),
	 * otherwise getValue throws ClassCastException.
	 */
	private Preferences(final Integer _titleResourceId, final PrefType _prefType, final Object _defaultValue) {
		this.titleResourceId = _titleResourceId;
		this.defaultValue = _defaultValue;
		this.prefType = _prefType;
	}

	public final void setTitleAndSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context) {
		// The summary is set before the title; for DEFAULT_DOWNLOAD_OPTION, setTitle also sets the
		// dialog title and the cancel button text.
		setSummary(_prefs, _pref, _context);
		setTitle(_pref, _context);
	}

	protected void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context) {
		prefType.setSummary(_prefs, _pref, _context, defaultValue);
	}

	protected void setTitle(final Preference _pref, final Context _context) {
		if (titleResourceId != null) {
			_pref.setTitle(RES.get(_context, titleResourceId));
		}
	}

	public void setValue(final Context _context, final Object _obj) {
		prefType.setValue(this, _context, _obj);
	}

	public void setValue(final Editor _editor, final Object _obj) {
		prefType.setValue(this, _editor, _obj);
	}

	/**
	 * Reading a key that was stored under a different type makes SharedPreferences throw
	 * ClassCastException.
	 */
	public Object getValue(final Context _context) {
		return prefType.getValue(this, _context, defaultValue);
	}

	public final String getValueAsString(final Context _context) {
		// These accessors cast the boxed result, so calling the wrong one, such as getValueAsInt
		// on a string setting, throws ClassCastException.
		return (String) getValue(_context);
	}

	public final long getValueAsLong(final Context _context) {
		return (Long) getValue(_context);
	}

	public final int getValueAsInt(final Context _context) {
		return (Integer) getValue(_context);
	}

	public final boolean getValueAsBoolean(final Context _context) {
		return (Boolean) getValue(_context);
	}

	/**
	 * get a SharedPreferences.Editor. Each update should be one call: startEditing(context).put...().commit()
	 */
	public static Editor startEditing(final Context _context) {
		return getPreferences(_context).edit();
	}

	public static SharedPreferences getPreferences(final Context _context) {
		return PreferenceManager.getDefaultSharedPreferences(_context);
	}

	public static Preferences valueOf(final Preference _pref) {
		// This relies on the Preference key equalling the constant name; an unknown key makes
		// Enum.valueOf throw IllegalArgumentException.
		return valueOf(_pref.getKey());
	}

	public static float getDefaultFontSize() {
		return 17.5f;
	}

	public static float getPreferredFontSize(final Context _context) {
		float defaultTextSize = getDefaultFontSize();
		// For example, 120 percent gives 120 × 17.5 / 100 = 21.0, and dividing by 100f keeps
		// fractions, so 90 gives 15.75.
		return (FONT_SIZE_PERCENTAGE.getValueAsInt(_context) * defaultTextSize) / 100f;
	}
	
	public static int getFontSizeType(){
		// Sizes are applied in scaled pixels, so the system font scale multiplies the user
		// percentage.
		return TypedValue.COMPLEX_UNIT_SP;
	}
	private String getPrefKey() {
		// The key is the constant's name, because no constant overrides toString; renaming a
		// constant changes its key and leaves old stored values unread.
		return toString();
	}

	private static enum PrefType {
		STRING {

			@Override
			protected void doSetValue(final Preferences _pref, final Editor _editor, final Object _obj) {
				String key = _pref.getPrefKey();
				String value = (String) _obj;
				_editor.putString(key, value);
			}

			@Override
			public String getValue(Preferences _pref, final Context _context, final Object _defaultValue) {
				return getPreferences(_context).getString(_pref.getPrefKey(), (String) _defaultValue);
			}

			@Override
			public void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context, final Object _defaultValue) {
				// The summary shows the raw stored string, or the default when unset.
				_pref.setSummary(_prefs.getString(_pref.getKey(), (String) _defaultValue));
			}
		},
		INT {

			@Override
			protected void doSetValue(final Preferences _pref, final Editor _editor, final Object _obj) {
				String key = _pref.getPrefKey();
				Integer value = (Integer) _obj;
				_editor.putInt(key, value);
			}

			@Override
			public Integer getValue(final Preferences _pref, final Context _context, final Object _defaultValue) {
				return getPreferences(_context).getInt(_pref.getPrefKey(), (Integer) _defaultValue);
			}

			@Override
			public void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context, final Object _defaultValue) {
				_pref.setSummary(_prefs.getInt(_pref.getKey(), (Integer) _defaultValue));
			}
		},
		BOOLEAN {

			@Override
			protected void doSetValue(final Preferences _pref, final Editor _editor, final Object _obj) {
				String key = _pref.getPrefKey();
				Boolean value = (Boolean) _obj;
				_editor.putBoolean(key, value);
			}

			@Override
			public Boolean getValue(final Preferences _pref, final Context _context, final Object _defaultValue) {
				return getPreferences(_context).getBoolean(_pref.getPrefKey(), (Boolean) _defaultValue);
			}

			@Override
			public void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context, final Object _defaultValue) {
			}
		}, LONG {

			@Override
			public Object getValue(final Preferences _pref, final Context _context, final Object _defaultValue) {
				return getPreferences(_context).getLong(_pref.getPrefKey(), (Long) _defaultValue);
			}

			@Override
			public void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context, final Object _defaultValue) {
			}

			@Override
			protected void doSetValue(final Preferences _pref, final Editor _editor, final Object _obj) {
				String key = _pref.getPrefKey();
				Long value = (Long) _obj;
				_editor.putLong(key, value);
			}

		};

		public void setValue(final Preferences _pref, final Context _context, final Object _obj) {
			// This is a one-shot write that opens a fresh editor, puts one value and commits
			// synchronously.
			Editor editor = startEditing(_context);
			doSetValue(_pref, editor, _obj);
			editor.commit();
		}

		public void setValue(final Preferences _pref, final Editor _editor, final Object _obj) {
			// The caller must commit, which allows several values to be written in one batch
			// through startEditing.
			doSetValue(_pref, _editor, _obj);
		}

		protected abstract void doSetValue(final Preferences _pref, final Editor _editor, final Object _obj);

		public abstract Object getValue(final Preferences _pref, final Context _context, final Object _defaultValue);

		public abstract void setSummary(final SharedPreferences _prefs, final Preference _pref, final Context _context, final Object _defaultValue);

	}
}
