// Stand-in for the platform: the multi-language value DynamicObject.get returns for a stored multilang field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
