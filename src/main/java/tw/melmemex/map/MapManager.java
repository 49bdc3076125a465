package tw.melmemex.map;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.data.Building;
import tw.melmemex.map.data.Language;

/**
 * Provide APIs for connecting to the data sets of the {@link Building} specified.
 */
public class MapManager {
  private Language selectedLanguage = null;
  private Context context;
  private Building building;

  /**
   * Creates a manager for the data sets of the specified building and selects the first
   * supported language.
   *
   * @param building the {@link Building} this manager belongs to.
   */
  MapManager(Context context, Building building) {
    this.context = context;
    this.building = building;
    // The first supported language becomes the default; if the query fails or returns no rows, the
    // language stays null.
    if (selectedLanguage == null) {
      List<Language> languages = getSupportedMapLanguages();
      if (languages != null && languages.size() > 0) {
        selectedLanguage = languages.get(0);
      }
    }
  }

  void updateBuilding(Building newBuilding) {
    // The building is replaced only when its version differs; an equal version keeps the current
    // object.
    if (this.building.getVer() != newBuilding.getVer()) {
      this.building = newBuilding;
    }
  }

  /**
   * Returns the {@link Building} currently associated with this manager.
   *
   * @return the {@link Building} currently associated with this manager.
   */
  public Building getBuilding() {
    return building;
  }

  /**
   * Gets the selected {@link Language}.
   * The default language of text labels will be the first supported language that queried from
   * the map's data set.
   *
   * @return the selected {@link Language}.
   */
  public Language getMapLanguage() {
    return selectedLanguage;
  }

  /**
   * Fetch all the languages supported by the map data set.
   *
   * @return a {@code List} of {@code Language} which contains all supported languages, or null
   * if the query fails.
   */
  public List<Language> getSupportedMapLanguages() {
    // Any exception returns null rather than a partial list; no rows give an empty list. Each
    // row's vchLangCode and vchLangName become the code and name.
    List<Language> languageList = new ArrayList<>();
    try {
      List<Map<String, String>> result = MapDatabase.queryDatabase(context, building.getBuildingId(), N_String.getSupportedMapLanguages());
      for (Map<String, String> row : result) {
        String languageCode = row.get("vchLangCode");
        String languageName = row.get("vchLangName");
        languageList.add(new Language(languageCode, languageName));
      }
      // The query result is emptied after its rows are copied.
      result.clear();
      return languageList;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Sets the selected {@link Language}. Null is ignored.
   *
   * @param language one of the supported {@code Language} that queried from the map's data set.
   */
  public void setMapLanguage(Language language) {
    // Any non-null language is accepted; it is not checked against getSupportedMapLanguages().
    if (language != null) {
      selectedLanguage = language;
    }
  }
}
