/*
 * Lists the supported language codes; toString returns the lowercase code string, such as "pt-br"
 * for PT_BR, rather than the constant name.
 */
package app.locale;

public enum LanguageCode 
{
	DE("de"),
	EN_US("en-us"),
	ES("es"),
	ES_SP("es-sp"),
	FI("fi"),
	FR("fr"),
	IT("it"),
	NL("nl"),
	PT_BR("pt-br"),
	PT_PT("pt-pt"),
	SV_SE("sv-se"),
	TR("tr"),
	JA("ja"),
	ZH_HANS("zh-hans"),
	ZH("zh");
	
	public final String value;
	
	private LanguageCode(String value)
	{
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return this.value;
	}
}
