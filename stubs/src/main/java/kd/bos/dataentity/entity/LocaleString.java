// Stand-in for the platform: a multi-language text, a map from language code ("zh_CN", "GLang", ...) to text.
// The current language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    public void setItem(String lang, String text) {
        put(lang, text);
    }

    /** Text of the current language, else of GLang, else any non-empty one; null when there is none. */
    public String getLocaleValue() {
        String v = get("zh_CN");
        if (v == null || v.isEmpty()) {
            v = get("GLang");
        }
        if (v == null || v.isEmpty()) {
            v = values().stream().filter(s -> s != null && !s.isEmpty()).findFirst().orElse(v);
        }
        return v;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
