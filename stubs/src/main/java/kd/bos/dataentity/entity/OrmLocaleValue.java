// Stand-in for the host platform: the multi-language value of a stored field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
