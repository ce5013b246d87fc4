// Stand-in for the platform: localized texts. No resource bundles exist, so the given default text
// is the text. With arguments it is formatted: "%s"/"%1$s" texts with String.format, otherwise
// MessageFormat "{0}" placeholders (an apostrophe in the text stays a plain apostrophe).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class ResManager {
    private static final Pattern PRINTF = Pattern.compile("%(\\d+\\$)?[sd]");

    public static String loadKDString(String text, String resourceId, String app, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (PRINTF.matcher(text).find()) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String app) {
        LocaleString localeString = new LocaleString(text);
        for (EnabledLang lang : InteServiceHelper.getMultiLangEnabledLang()) {
            localeString.setItem(lang.getNumber(), text);
        }
        return localeString;
    }
}
