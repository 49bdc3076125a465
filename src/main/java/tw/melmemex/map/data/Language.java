/*
 * Pairs a language code with its display name, and treats two languages as equal when their codes
 * match.
 */
package tw.melmemex.map.data;

public class Language extends DataItem {
    private String languageCode;
    private String languageName;

    public Language(String languageCode, String languageName) {
        this.languageCode = languageCode;
        this.languageName = languageName;
    }

    @Override
    public boolean equals(Object o) {
        // Compares codes only, so two entries with the same code and different names are equal.
        return (o instanceof Language) && ((Language) o).getLanguageCode().equals(this.languageCode);
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageName() {
        return languageName;
    }
}
