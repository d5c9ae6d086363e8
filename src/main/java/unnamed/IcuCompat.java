/*
 * Finds the script subtag of a locale after likely subtags have been added, so a locale given only
 * by language can still yield a script. From API 24 it uses android.icu ULocale. Below that, the
 * static block looks up libcore.icu.ICU.addLikelySubtags by reflection, and a failed lookup throws
 * IllegalStateException while the class loads.
 */
package unnamed;

import android.icu.util.ULocale;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public abstract class IcuCompat {
	public static Method likelySubtagsMethod;
  private static final String TAG = "ICUCompat";
	static {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			try {
				Class<?> icuClass = Class.forName("libcore.icu.ICU");
				likelySubtagsMethod = icuClass.getMethod("addLikelySubtags", Locale.class);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
  /**
   * Below API 24, a reflection failure is logged and the script of the locale as given is
   * returned, without added subtags.
   */
  public static String getScriptForLocale(Locale locale) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return Api24Impl.getScript(Api24Impl.addLikelySubtags(Api24Impl.forLocale(locale)));
    } else {
      try {
        final Locale modLocale = (Locale) likelySubtagsMethod.invoke(null, locale);
        return Api21Impl.getScript(modLocale);
      } catch (InvocationTargetException e) {
        Log.w(TAG, e);
      } catch (IllegalAccessException e) {
        Log.w(TAG, e);
      }
      return Api21Impl.getScript(locale);
    }
  }
  
  public static abstract class Api24Impl {
    public static ULocale forLocale(Locale locale) {
      return ULocale.forLocale(locale);
    }
    /**
     * The Object parameters are cast to ULocale, so any other argument throws ClassCastException.
     */
    public static ULocale addLikelySubtags(Object uLocale) {
      return ULocale.addLikelySubtags((ULocale) uLocale);
    }
    public static String getScript(Object uLocale) {
      return ((ULocale) uLocale).getScript();
    }
  }

  public abstract static class Api21Impl {
    public static String getScript(Locale locale) {
      return locale.getScript();
    }
  }
}
