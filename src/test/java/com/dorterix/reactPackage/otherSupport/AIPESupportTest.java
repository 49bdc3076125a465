/*
 * Checks how AIPESupport.getCustomMapLanguage picks a map language from the offered list according
 * to the JVM's default locale.
 */
package com.dorterix.reactPackage.otherSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tw.melmemex.map.data.Language;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AIPESupportTest {
    /**
     * The default locale is global to the JVM, so it is saved here and put back after each test.
     */
    private final Locale saved = Locale.getDefault();
    private final List<Language> languages = Arrays.asList(
            new Language("ja", "日本語"), new Language("en-US", "English"), new Language("zh-TW", "中文"));

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    private String mapLanguageFor(Locale locale, List<Language> offered) {
        Locale.setDefault(locale);
        return AIPESupport.getCustomMapLanguage(offered).getLanguageCode();
    }

    @Test
    public void taiwanesePicksTraditionalChineseAndOthersEnglish() {
        assertEquals("zh-TW", mapLanguageFor(Locale.TAIWAN, languages));
        // CHINA is also a Chinese locale, but it still gets en-US, the same as FRANCE.
        assertEquals("en-US", mapLanguageFor(Locale.CHINA, languages));
        assertEquals("en-US", mapLanguageFor(Locale.FRANCE, languages));
    }

    @Test
    public void withoutAMatchTheFirstLanguageIsUsed() {
        // With zh-TW not offered, a Taiwanese locale gets the list's first entry, ja, even though
        // en-US is offered.
        assertEquals("ja", mapLanguageFor(Locale.TAIWAN, languages.subList(0, 2)));
    }
}
