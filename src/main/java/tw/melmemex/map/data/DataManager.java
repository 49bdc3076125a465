/*
 * Lazily created singleton that loads map data from the root database and caches it in memory:
 * data languages, buildings, floors, exhibitor categories, exhibitors, facilities and beacons.
 * Each public getter fills its own list on first use, locking on that list, and returns a new
 * copy, so the protected filter and find helpers can remove items from what they get without
 * touching the cache. All queries except beacons, project version and languages are formatted with
 * the current data language code, which the constructor sets to the first supported language.
 * Changing the language or a memory-trim callback empties every cache, so the next getter call
 * queries again. Exhibitor hit tests use a per-floor exhibitor index plus a bounding-box check
 * followed by ray casting, and booth outlines come from a per-building XML file whose parsed halls
 * are cached by building id.
 */
package tw.melmemex.map.data;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.MapDatabase;
import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.exception.PrepareDataException;
import tw.melmemex.utils.PerfectUtils;
import tw.melmemex.utils.Hall;

/**
 * Implements ComponentCallbacks2 so the Android system can ask it to drop its caches;
 * initDataLanguage registers the instance with the application context and destroy unregisters it.
 */
@SuppressWarnings("all")
public final class DataManager implements ComponentCallbacks2 {
	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a reference
	 * to a partly constructed object.
	 */
	private static volatile DataManager instance = null;

	/**
	 * -1 marks "not loaded". getProjectVer queries only while it holds -1, and clearCache puts it
	 * back.
	 */
	private float projectVer = -1f;
	private Language dataLanguage = null;
	/**
	 * Each list below is both the cache and the lock for its own getter. An empty list means "not
	 * loaded yet".
	 */
	private final List<Language> supportedDataLanguages = new ArrayList<Language>();
	private final List<Building> buildings = new ArrayList<Building>();
	private final List<Floor> floors = new ArrayList<Floor>();
	private final List<ExhibitorCategory> exhibitorCategories = new ArrayList<ExhibitorCategory>();
	private final List<Exhibitor> exhibitors = new ArrayList<Exhibitor>();
	private final List<Facility> facilities = new ArrayList<Facility>();
	private final List<Beacon> beacons = new ArrayList<Beacon>();

	/**
	 * Building id to the halls parsed from that building's PerfectMap.xml. A null parse result is
	 * stored as null, so a later lookup finds nothing and parses the file again.
	 */
	private final Map<String, List<Hall>> floorPolygonCache = new HashMap<String, List<Hall>>();
	/**
	 * Floor id to the exhibitors on that floor, built in one pass by getExhibitorsByFloor and
	 * emptied by clearCache.
	 */
	private final Map<String, List<Exhibitor>> exhibitorsByFloor = new HashMap<String, List<Exhibitor>>();

	private DataManager() {
		// 重新確認相關設定和資料是否已存在
		SQLiteDatabase database = this.openDatabase();
		// The handle is only used to prove the root database can be opened; it is closed at once
		// because every getter opens its own access through MapDatabase.queryRootDatabase.
		if (database != null) {
			database.close();
			this.initDataLanguage();
		}
		else {
			// Thrown out of the constructor, this leaves instance null in getInstance, so a later
			// call tries again.
			throw new PrepareDataException();
		}
	}

	/**
	 * Unregistering stops the application context from keeping the old instance alive and calling
	 * onTrimMemory on it. The next getInstance builds a fresh one with empty caches. The gc and
	 * finalization calls are only requests to the runtime.
	 */
	public static void destroy() {
		synchronized (DataManager.class) {
			if (instance != null) PerfectMap.getInstance().getContext().unregisterComponentCallbacks(instance);
			instance = null;
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Double-checked locking: the unsynchronized first test keeps later calls lock-free, and the
	 * second test inside the lock stops two threads from both constructing.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			synchronized (DataManager.class) {
				if (instance == null) {
					instance = new DataManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Works on the copy returned by getBeacons and removes non-matching beacons in place. After
	 * each removal i steps back, so the element that moved into slot i is still checked. Example
	 * with building ids [b2, b2, b1] and "b1": remove at 0, i=-1→0, remove at 0, i=-1→0, keep b1;
	 * the result is [b1].
	 */
	protected List<Beacon> filterBeaconsByBuilding(String buildingId) {
		List<Beacon> arrayList = this.getBeacons();

		for (int i = 0; i < arrayList.size(); i++) {
			Beacon beacon = arrayList.get(i);
			if (!beacon.getBuildingId().equals(buildingId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Same in-place removal as filterBeaconsByBuilding, keyed on each beacon's floor id.
	 */
	protected List<Beacon> filterBeaconsByFloor(String floorId) {
		List<Beacon> arrayList = this.getBeacons();

		for (int i = 0; i < arrayList.size(); i++) {
			Beacon beacon = arrayList.get(i);
			if (!beacon.getFloorId().equals(floorId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Linear scan that returns the first building with an equal id, or null when none matches.
	 */
	protected Building findBuildingById(String buildingId) {
		List<Building> buildings = this.getBuildings();
		for (Building building : buildings) {
			if (building.getBuildingId().equals(buildingId)) {
				return building;
			}
		}
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { }

	/**
	 * Does nothing; cache release is handled only through onTrimMemory.
	 */
	@Override
	public void onLowMemory() { }

	@Override
	public void onTrimMemory(int level) {
		// Every trim level except TRIM_MEMORY_UI_HIDDEN (sent when the app's UI has just gone to
		// the background) drops all caches. They reload on the next getter call.
		if (level != TRIM_MEMORY_UI_HIDDEN) {
			this.clearCache();
		}
	}

	public void setDataLanguage(Language lang) {
		// Only a different language code, or a first language, resets the caches, because the
		// building, floor, category, exhibitor and facility queries are all formatted with this
		// code. A null language is ignored.
		if (lang != null && (this.dataLanguage == null || !lang.getLanguageCode().equals(this.dataLanguage.getLanguageCode()))) {
			this.dataLanguage = lang;
			this.clearCache();
		}
	}

	/**
	 * Each collection is cleared while holding the same lock its getter holds, so a load in
	 * progress finishes before it is wiped. dataLanguage is kept, so reloads use the current
	 * language. projectVer is reset without any lock.
	 */
	public void clearCache() {
		this.projectVer = -1f;

		synchronized (this.supportedDataLanguages) {
			this.supportedDataLanguages.clear();
		}
		synchronized (this.buildings) {
			this.buildings.clear();
		}
		synchronized (this.floors) {
			this.floors.clear();
		}
		synchronized (this.exhibitorCategories) {
			this.exhibitorCategories.clear();
		}
		synchronized (this.exhibitors) {
			this.exhibitors.clear();
		}
		synchronized (this.facilities) {
			this.facilities.clear();
		}
		synchronized (this.beacons) {
			this.beacons.clear();
		}
		synchronized (this.floorPolygonCache) {
			this.floorPolygonCache.clear();
		}
		synchronized (this.exhibitorsByFloor) {
			this.exhibitorsByFloor.clear();
		}
	}

	/**
	 * Gathers the distinct categories of the building's exhibitors, in order of first appearance.
	 * Duplicates are judged by ExhibitorCategory.equals through contains, and a null category is
	 * added at most once.
	 */
	protected List<ExhibitorCategory> getExhibitorCategoriesByBuilding(String buildingId) {
		List<ExhibitorCategory> arrayList = new ArrayList<ExhibitorCategory>();
		List<Exhibitor> buildingExhibitors = this.filterExhibitorsByBuilding(buildingId);

		for (int i = 0; i < buildingExhibitors.size(); i++) {
			Exhibitor be = buildingExhibitors.get(i);
			ExhibitorCategory ec = be.getExhibitorCategory();
			if (arrayList.contains(ec) == false) {
				arrayList.add(ec);
			}
		}

		return arrayList;
	}

	/**
	 * Same distinct-category collection as getExhibitorCategoriesByBuilding, but starting from the
	 * per-floor exhibitor index.
	 */
	protected List<ExhibitorCategory> getExhibitorCategoriesByFloor(String floorId) {
		List<ExhibitorCategory> arrayList = new ArrayList<ExhibitorCategory>();
		List<Exhibitor> floorExhibitors = this.getExhibitorsByFloor(floorId);

		for (int i = 0; i < floorExhibitors.size(); i++) {
			Exhibitor be = floorExhibitors.get(i);
			ExhibitorCategory ec = be.getExhibitorCategory();
			if (arrayList.contains(ec) == false) {
				arrayList.add(ec);
			}
		}

		return arrayList;
	}

	/**
	 * First category whose id equals categoryId, or null.
	 */
	protected ExhibitorCategory findExhibitorCategoryById(String categoryId) {
		List<ExhibitorCategory> exhibitorCategories = this.getExhibitorCategories();
		for (ExhibitorCategory ec : exhibitorCategories) {
			if (ec.getCategoryId().equals(categoryId)) {
				return ec;
			}
		}
		return null;
	}

	/**
	 * Copy from getExhibitors, trimmed in place to the given building with the step-back removal
	 * loop.
	 */
	protected List<Exhibitor> filterExhibitorsByBuilding(String buildingId) {
		List<Exhibitor> arrayList = this.getExhibitors();

		for (int i = 0; i < arrayList.size(); i++) {
			Exhibitor be = arrayList.get(i);
			if (!be.getBuildingId().equals(buildingId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Keeps exhibitors whose category id equals categoryId, using the same step-back removal.
	 */
	protected List<Exhibitor> filterExhibitorsByCategory(String categoryId) {
		List<Exhibitor> arrayList = this.getExhibitors();

		for (int i = 0; i < arrayList.size(); i++) {
			Exhibitor be = arrayList.get(i);
			if (!be.getExhibitorCategoryId().equals(categoryId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Keeps exhibitors whose public id is in the list; List.contains compares with equals, so each
	 * exhibitor costs one scan of the id list. Example: ids ["P1","P3"] over P1, P2, P3 leaves P1
	 * and P3 in their original order.
	 */
	protected List<Exhibitor> filterExhibitorsByPublicId(List<String> publicExhibitorIds) {
		List<Exhibitor> arrayList = this.getExhibitors();

		for (int i = 0; i < arrayList.size(); i++) {
			Exhibitor be = arrayList.get(i);
			if (!publicExhibitorIds.contains(be.getPublicExhibitorId())) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Keeps exhibitors whose booth number appears in the given list, using the same removal
	 * pattern.
	 */
	protected List<Exhibitor> filterExhibitorsByBoothNo(List<String> exhibitorBoothNos) {
		List<Exhibitor> arrayList = this.getExhibitors();

		for (int i = 0; i < arrayList.size(); i++) {
			Exhibitor be = arrayList.get(i);
			if (!exhibitorBoothNos.contains(be.getBoothNo())) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Keeps exhibitors whose exhibitor id appears in the given list, using the same removal
	 * pattern.
	 */
	protected List<Exhibitor> filterExhibitorsByExhibitorId(List<String> exhibitorIds) {
		List<Exhibitor> arrayList = this.getExhibitors();

		for (int i = 0; i < arrayList.size(); i++) {
			Exhibitor be = arrayList.get(i);
			if (!exhibitorIds.contains(be.getExhibitorId())) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Tests only exhibitors on the point's floor, in the order getExhibitors loaded them, and
	 * returns the first whose outline contains the point, or null.
	 */
	protected Exhibitor findExhibitorAt(final MapPoint point) {
		List<Exhibitor> exhibitors = this.getExhibitorsByFloor(point.getFloorId());
		for (Exhibitor exhibitor : exhibitors) {
			if (this.isPointInPolygon(point, exhibitor.getPolygonPoints())) {
				return exhibitor;
			}
		}
		return null;
	}

	protected List<float[]> loadExhibitorPolygons(Exhibitor exhibitor) {
		List<float[]> arrayList = new ArrayList<float[]>();

		// The whole lookup runs under the cache lock, so two threads asking about the same
		// building parse its file only once.
		synchronized (this.floorPolygonCache) {
			// File layout: base directory / PerfectMap / access key / building id /
			// PerfectMap.xml.
			String path = MapDatabase.getBaseDirectory() + File.separator + "PerfectMap" + File.separator + PerfectMap.getInstance().getAccessKey()
					+ File.separator + exhibitor.getBuildingId() + File.separator + "PerfectMap.xml";

			File perfectMapFile = new File(path);
			if (perfectMapFile.exists()) {

				List<Hall> hallList = this.floorPolygonCache.get(exhibitor.getBuildingId());
				if (hallList == null) {
					hallList = Hall.parseHalls(perfectMapFile);
					this.floorPolygonCache.put(exhibitor.getBuildingId(), hallList);
				}

				if (hallList != null) {
					// The label lets the inner match stop every loop at once, so the first booth
					// found wins.
					hallLoop:
					for (Hall hall : hallList) {
						// A hall is matched to the exhibitor through the exhibitor's floor id.
						if (hall.hallId.equals(exhibitor.getFloorId())) {
							for (Pair<String, Hall.Booth> p : hall.booths) {
								// A booth key can list several exhibitor ids separated by commas.
								// Example: key "E1,E2" matches both E1 and E2.
								String[] ids = p.first.split(",");
								for (String id : ids) {
									if (id.equals(exhibitor.getExhibitorId())) {
										// The returned list is the booth's own vertices list
										// inside the cached halls, not a copy, so changes to it
										// show up in later calls.
										arrayList = p.second.vertices;
										break hallLoop;
									}
								}
							}
						}
					}
				}
			}
			else {
				// With no file the method logs and returns the empty list created at the start.
				Log.e(Exhibitor.class.getSimpleName(), "Should download building data first");
			}

		}

		return arrayList;
	}

	protected List<Exhibitor> searchExhibitors(String keyword, Exhibitor.SearchField... fields) {
		List<Exhibitor> arrayList = this.getExhibitors();

		// An empty keyword, as judged by PerfectUtils.isEmptyString, skips filtering and returns
		// every exhibitor.
		if (PerfectUtils.isEmptyString(keyword) == false) {
			if (fields == null || fields.length == 0) {
				fields = new Exhibitor.SearchField[] {
						Exhibitor.SearchField.ExhibitorPublicId,
						Exhibitor.SearchField.ExhibitorName,
						Exhibitor.SearchField.ExhibitorBoothNo,
						Exhibitor.SearchField.ExhibitorCategoryName
				};
			}

			// 刪除不符合搜尋條件的項目
			for (int i = 0; i < arrayList.size(); i++) {
				Exhibitor be = arrayList.get(i);

				boolean isValid = false;

				// An exhibitor is kept as soon as any one requested field matches. Name and
				// category name are compared in lower case; public id and booth number are
				// compared case-sensitively. Example: keyword "ab" matches the name "ABC" but not
				// the booth "AB1".
				for (Exhibitor.SearchField field : fields) {
					if (field == Exhibitor.SearchField.ExhibitorPublicId && be.getPublicExhibitorId().contains(keyword)) {
						isValid = true;
						break;
					}
					else if (field == Exhibitor.SearchField.ExhibitorName && be.getExhibitorName().toLowerCase().contains(keyword.toLowerCase())) {
						isValid = true;
						break;
					}
					else if (field == Exhibitor.SearchField.ExhibitorBoothNo && be.getBoothNo() != null && be.getBoothNo().contains(keyword)) {
						isValid = true;
						break;
					}
					else if (field == Exhibitor.SearchField.ExhibitorCategoryName && be.getExhibitorCategory() != null && be.getExhibitorCategory().getCategoryName().toLowerCase().contains(keyword.toLowerCase())) {
						isValid = true;
						break;
					}
				}

				if (isValid == false) {
					arrayList.remove(i);
					i--;
				}
			}
		}

		return arrayList;
	}

	/**
	 * First beacon whose major and minor ids both match, or null.
	 */
	protected Beacon findBeaconByMajorMinor(int major, int minor) {
		List<Beacon> beacons = this.getBeacons();
		for (Beacon beacon : beacons) {
			if (beacon.getMajorId() == major && beacon.getMinorId() == minor) {
				return beacon;
			}
		}
		return null;
	}

	/**
	 * Orders two floors by their positions in src's building floor list. It returns 1 when target
	 * comes later, -1 when earlier, 0 for the same floor, and -2 when either floor is missing,
	 * such as a target in another building. Example: floors [F1, F2, F3] with src F1 and target F3
	 * give indexes 0 and 2, so the result is 1.
	 */
	protected int compareFloors(Floor src, Floor target) {
		PerfectUtils.checkNull(true, src, target);

		int srcIndex = -1;
		int targetIndex = -1;

		List<Floor> srcFloors = src.getBuilding().getFloors();
		for (int i = 0; i < srcFloors.size(); i++) {
			Floor srcFloor = srcFloors.get(i);
			if (srcFloor.equals(src)) {
				srcIndex = i;
			}
			if (srcFloor.equals(target)) {
				targetIndex = i;
			}
		}

		if (srcIndex == -1 || targetIndex == -1) {
			return -2;
		}

		if (srcIndex == targetIndex) {
			return 0;
		}
		else if (srcIndex < targetIndex) {
			return 1;
		}
		else {
			return -1;
		}
	}

	public List<Beacon> getBeacons() {
		synchronized (this.beacons) {
			// The cache is loaded lazily, only while empty. A query with no rows leaves it empty,
			// so the query runs again next time. Rows are added only after every row parses. On
			// any failure the cache is untouched and an empty list is returned.
			if (this.beacons.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<Beacon> arrayList = new ArrayList<Beacon>();
				try {
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, N_String.getBeacons());
					for (Map<String, String> row : rows) {
						int beaconId = Integer.parseInt(row.get("intBeaconID"));
						int majorId = Integer.parseInt(row.get("intMajorID"));
						int minorId = Integer.parseInt(row.get("intMinorID"));
						float x = Float.parseFloat(row.get("intX"));
						float y = Float.parseFloat(row.get("intY"));
						float z = Float.parseFloat(row.get("intZ"));
						int status = Integer.parseInt(row.get("intStatus"));
						int sx = Integer.parseInt(row.get("intSx"));
						int sy = Integer.parseInt(row.get("intSy"));
						String floorId = row.get("intFloorID");
						String uuid = row.get("vchUUID");
						String groupId = row.get("intGroupID");
						String bid = row.get("intBuildingID");

						arrayList.add(new Beacon(beaconId, majorId, minorId, x, y, z, status, sx, sy, floorId, uuid, groupId, bid));
					}
					rows.clear();

					// Rows go into the cache only after the whole loop succeeds, so a parse error
					// part way through leaves the cache empty.
					this.beacons.addAll(arrayList);

				}
				catch (Exception e) {
					e.printStackTrace();
					// Unlike buildings, categories, facilities, floors and languages, a failure
					// here returns an empty list, not null.
					return new ArrayList<Beacon>();
				}
			}
			// A copy is returned so callers, including the filter helpers that remove items, never
			// change the cache.
			return new ArrayList<Beacon>(this.beacons);
		}
	}

	public List<Building> getBuildings() {
		synchronized (this.buildings) {
			if (this.buildings.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<Building> arrayList = new ArrayList<Building>();
				try {
					// The query text from N_String is filled in with String.format using the
					// current language code, so a language change needs the cache cleared to take
					// effect.
					String sql = String.format(N_String.getBuildingsByLang(), this.dataLanguage.getLanguageCode());
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, sql);

					for (Map<String, String> row : rows) {
						String buildingId = row.get("intBuildingID");
						float v = Float.parseFloat(row.get("dblVersion"));
						int trafficFlow = Integer.parseInt(row.get("intTrafficFlow"));
						String buildingName = row.get("vchName");

						arrayList.add(new Building(buildingId, v, trafficFlow, buildingName));
					}
					rows.clear();

					this.buildings.addAll(arrayList);
				}
				catch (Exception e) {
					e.printStackTrace();
					// Failure returns null; findBuildingById iterates this result directly.
					return null;
				}
			}
			return new ArrayList<Building>(this.buildings);
		}
	}

	public Language getDataLanguage() {
		return this.dataLanguage;
	}

	public List<ExhibitorCategory> getExhibitorCategories() {
		synchronized (this.exhibitorCategories) {
			if (this.exhibitorCategories.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<ExhibitorCategory> arrayList = new ArrayList<ExhibitorCategory>();
				try {
					String sql = String.format(N_String.getExhibitorCategoriesByLang(), this.dataLanguage.getLanguageCode());
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, sql);

					for (Map<String, String> row : rows) {
						String categoryId = row.get("vchCategoryID");
						String categoryName = row.get("vchCategoryName");

						arrayList.add(new ExhibitorCategory(categoryId, categoryName));
					}
					rows.clear();

					this.exhibitorCategories.addAll(arrayList);
				}
				catch (Exception e) {
					e.printStackTrace();
					// Failure returns null, which findExhibitorCategoryById iterates directly.
					return null;
				}
			}
			return new ArrayList<ExhibitorCategory>(this.exhibitorCategories);
		}
	}

	public List<Exhibitor> getExhibitors() {
		synchronized (this.exhibitors) {
			if (this.exhibitors.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<Exhibitor> arrayList = new ArrayList<Exhibitor>();
				try {
					String sql = String.format(N_String.getExhibitorsByLang(), this.dataLanguage.getLanguageCode());
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, sql);

					for (Map<String, String> row : rows) {
						String bid = row.get("intBuildingID");
						String fid = row.get("intHallID");
						String eid = row.get("vchExhibitorID");
						String palId = row.get("vchLinkID");
						String ecid = row.get("vchCategoryID");
						String name = row.get("vchName");
						String boothNo = row.get("vchBoothNo");

						Exhibitor exhibitor = new Exhibitor(bid, fid, eid, palId, ecid, name, boothNo, null);
						// 確認展覽商形狀資料
						exhibitor.getPolygonPoints();

						arrayList.add(exhibitor);
					}
					rows.clear();

					this.exhibitors.addAll(arrayList);
				}
				catch (Exception e) {
					e.printStackTrace();
					// Failure returns an empty list, so the filters, search and the per-floor
					// index see no exhibitors instead of null.
					return new ArrayList<Exhibitor>();
				}
			}
			return new ArrayList<Exhibitor>(this.exhibitors);
		}
	}

	/**
	 * The index is built from getExhibitors only while empty. If exhibitors fail to load, the
	 * index stays empty and the build is tried again on the next call. This method locks
	 * exhibitorsByFloor and then exhibitors inside getExhibitors, and that order must not be
	 * reversed elsewhere.
	 */
	protected List<Exhibitor> getExhibitorsByFloor(String floorId) {
		synchronized (this.exhibitorsByFloor) {
			if (this.exhibitorsByFloor.size() == 0) {
				// 一次載入資料，避免使用迴圈一直判斷的效能問題。
				List<Exhibitor> allExhibitors = this.getExhibitors();
				for (int i = 0; i < allExhibitors.size(); i++) {
					Exhibitor exhibitor = allExhibitors.get(i);
					List<Exhibitor> exhibitors = this.exhibitorsByFloor.get(exhibitor.getFloorId());
					if (exhibitors == null) {
						exhibitors = new ArrayList<Exhibitor>();
						this.exhibitorsByFloor.put(exhibitor.getFloorId(), exhibitors);
					}
					exhibitors.add(exhibitor);
				}
			}

			// An unknown floor id gives a new empty list. Known floors get a copy, so callers
			// cannot change the index.
			List<Exhibitor> exhibitors = this.exhibitorsByFloor.get(floorId);
			if (exhibitors != null) {
				return new ArrayList<Exhibitor>(exhibitors);
			}
			else {
				return new ArrayList<Exhibitor>();
			}
		}
	}

	public List<Facility> getFacilities() {
		synchronized (this.facilities) {
			if (this.facilities.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<Facility> arrayList = new ArrayList<Facility>();
				try {
					String sql = String.format(N_String.getFacilitiesByLang(), this.dataLanguage.getLanguageCode());
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, sql);

					context.getResources().getDisplayMetrics();

					for (Map<String, String> row : rows) {
						String fid = row.get("intFacilityID");
						Integer.parseInt(row.get("intCategory"));
						String name = row.get("vchName");
						String hid = row.get("intHallID");
						String bid = row.get("intBuildingID");
						// Coordinates and sizes are parsed as float and truncated toward zero by
						// the int cast. Example: "12.7" becomes 12 and "-3.5" becomes -3. The
						// fltWeight column supplies the width.
						int x = (int) Float.parseFloat((row.get("fltX")));
						int y = (int) Float.parseFloat((row.get("fltY")));
						int width = (int) Float.parseFloat((row.get("fltWeight")));
						int height = (int) Float.parseFloat((row.get("fltHeight")));
						String icon = row.get("vchIcon");

						// The icon path is the base directory / PerfectMap / access key / the
						// vchIcon value.
						String iconFile = MapDatabase.getBaseDirectory() + File.separator + "PerfectMap" + File.separator + PerfectMap.getInstance().getAccessKey() + File.separator + icon;

						arrayList.add(new Facility(fid, bid, hid, x, y, iconFile, width, height, name));
					}
					rows.clear();

					this.facilities.addAll(arrayList);
				}
				catch (Exception e) {
					e.printStackTrace();
					// Failure returns null, which the facility filters and findFacilityById use
					// directly.
					return null;
				}
			}
			return new ArrayList<Facility>(this.facilities);
		}
	}

	/**
	 * Copy from getFacilities, trimmed in place to one building with the step-back removal loop.
	 */
	protected List<Facility> filterFacilitiesByBuilding(String buildingId) {
		List<Facility> arrayList = this.getFacilities();

		for (int i = 0; i < arrayList.size(); i++) {
			Facility be = arrayList.get(i);
			if (!be.getBuildingId().equals(buildingId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * Same removal loop, keyed on the facility's floor id.
	 */
	protected List<Facility> filterFacilitiesByFloor(String floorId) {
		List<Facility> arrayList = this.getFacilities();

		for (int i = 0; i < arrayList.size(); i++) {
			Facility be = arrayList.get(i);
			if (!be.getFloorId().equals(floorId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	/**
	 * First facility whose id equals facilityId, or null.
	 */
	protected Facility findFacilityById(String facilityId) {
		List<Facility> facilities = this.getFacilities();
		for (Facility facility : facilities) {
			if (facility.getFacilityId().equals(facilityId)) {
				return facility;
			}
		}
		return null;
	}

	public List<Floor> getFloors() {
		synchronized (this.floors) {
			if (this.floors.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<Floor> arrayList = new ArrayList<Floor>();
				try {
					String sql = String.format(N_String.getFloorsByLang(), this.dataLanguage.getLanguageCode());
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, sql);

					for (Map<String, String> row : rows) {
						String floorId = row.get("intFloorID");
						// Map width, height and north rotation come straight from the
						// intMap1000Width, intMap1000Height and dblNorth columns.
						int width = Integer.parseInt(row.get("intMap1000Width"));
						int height = Integer.parseInt(row.get("intMap1000Height"));
						float rotation = Float.parseFloat(row.get("dblNorth"));
						String buildingId = row.get("intBuildingID");
						String floorName = row.get("vchName");

						arrayList.add(new Floor(floorId, floorName, width, height, rotation, buildingId));
					}
					rows.clear();

					this.floors.addAll(arrayList);
				}
				catch (Exception e) {
					e.printStackTrace();
					// Failure returns null, which findFloorById and filterFloorsByBuilding use
					// directly.
					return null;
				}
			}
			return new ArrayList<Floor>(this.floors);
		}
	}

	protected Floor findFloorById(String floorId) {
		List<Floor> floors = this.getFloors();
		for (Floor floor : floors) {
			if (floor.getFloorId().equals(floorId)) {
				return floor;
			}
		}
		return null;
	}

	/**
	 * The floors kept stay in query order, trimmed with the step-back removal loop.
	 */
	protected List<Floor> filterFloorsByBuilding(String buildingId) {
		List<Floor> arrayList = this.getFloors();

		for (int i = 0; i < arrayList.size(); i++) {
			Floor be = arrayList.get(i);
			if (!be.getBuildingId().equals(buildingId)) {
				arrayList.remove(i);
				i--;
			}
		}

		return arrayList;
	}

	public float getProjectVer() {
		if (this.projectVer == -1f) {
			Context context = PerfectMap.getInstance().getContext();
			try {
				float returnValue = 0;
				List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, N_String.getProjectVer());
				// No rows stores 0, which is not the -1 marker, so the query is not repeated. A
				// failure leaves -1, so the next call queries again.
				if (rows.size() > 0) {
					returnValue = Float.parseFloat(rows.get(0).get("ver"));
				}
				rows.clear();

				this.projectVer = returnValue;

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return this.projectVer;
	}

	public List<Language> getSupportedDataLanguages() {
		synchronized (this.supportedDataLanguages) {
			if (this.supportedDataLanguages.size() == 0) {
				Context context = PerfectMap.getInstance().getContext();
				List<Language> arrayList = new ArrayList<Language>();
				try {
					List<Map<String, String>> rows = MapDatabase.queryRootDatabase(context, N_String.getSupportedDataLanguages());

					for (Map<String, String> row : rows) {
						String langId = row.get("vchLangCode");
						String langName = row.get("vchLangName");

						arrayList.add(new Language(langId, langName));
					}
					rows.clear();

					this.supportedDataLanguages.addAll(arrayList);
				}
				catch (Exception e) {
					e.printStackTrace();
					// Failure returns null; initDataLanguage checks for this before picking a
					// default.
					return null;
				}
			}
			return new ArrayList<Language>(this.supportedDataLanguages);
		}
	}

	/**
	 * Registers for memory callbacks first, then defaults to the first supported language. If none
	 * load, dataLanguage stays null, and every query formatted with it fails.
	 */
	private void initDataLanguage() {
		PerfectMap.getInstance().getContext().registerComponentCallbacks(this);

		if (this.dataLanguage == null) {
			List<Language> supportedLanguages = this.getSupportedDataLanguages();
			if (supportedLanguages != null && supportedLanguages.size() > 0) {
				this.dataLanguage = supportedLanguages.get(0);
			}
		}
	}

	/**
	 * Returns whatever MapDatabase.openRootDatabase gives. The constructor treats null as "data
	 * not prepared" and closes any other result.
	 */
	private SQLiteDatabase openDatabase() {
		PerfectMap pm = PerfectMap.getInstance();
		Context context = pm.getContext();
		return MapDatabase.openRootDatabase(context);
	}

	private boolean isPointInPolygon(MapPoint p, List<PointF> polygon) {
		// A null point, a null outline or an empty outline never contains anything.
		if (p == null || polygon == null || polygon.size() <= 0) {
			return false;
		}
		// Exactly two points are treated as opposite corners of an axis-aligned rectangle, in
		// either order. The bounds are strict, so points on an edge are outside. Example: corners
		// (10,20) and (0,5) give x 0..10 and y 5..20, and the point (10,8) is outside.
		if (polygon.size() == 2) {
			PointF startPoint = polygon.get(0);
			PointF endPoint = polygon.get(1);

			float xRangeStart = startPoint.x;
			float xRangeEnd = endPoint.x;
			if (xRangeStart > xRangeEnd) {
				float temp = xRangeStart;
				xRangeStart = xRangeEnd;
				xRangeEnd = temp;
			}
			float yRangeStart = startPoint.y;
			float yRangeEnd = endPoint.y;
			if (yRangeStart > yRangeEnd) {
				float temp = yRangeStart;
				yRangeStart = yRangeEnd;
				yRangeEnd = temp;
			}

			if (p.getX() > xRangeStart && p.getX() < xRangeEnd
					&& p.getY() > yRangeStart && p.getY() < yRangeEnd) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			// For three or more points, a bounding box is built first. Points outside it, with its
			// edges counted as inside, are rejected before the edge loop.
			float xRangeStart = polygon.get(0).x;
			float xRangeEnd = polygon.get(0).x;
			float yRangeStart = polygon.get(0).y;
			float yRangeEnd = polygon.get(0).y;

			for (int j = 1; j < polygon.size(); j++) {
				xRangeStart = Math.min(polygon.get(j).x, xRangeStart);
				xRangeEnd = Math.max(polygon.get(j).x, xRangeEnd);

				yRangeStart = Math.min(polygon.get(j).y, yRangeStart);
				yRangeEnd = Math.max(polygon.get(j).y, yRangeEnd);
			}

			if (p.getX() < xRangeStart || p.getX() > xRangeEnd || p.getY() < yRangeStart || p.getY() > yRangeEnd) {
				return false;
			}

			// Ray casting: toggle on every edge crossed by a horizontal ray from the point
			boolean inside = false;
			// j starts at the last vertex, so the closing edge from last to first is tested too.
			// The y test only passes when the edge's endpoints differ in y, so the division never
			// divides by zero. Example: square (0,0),(10,0),(10,10),(0,10) and point (5,5): only
			// the right edge crosses y=5 at x=10 with 5<10 (the left edge crosses at x=0, and 5<0
			// fails), giving one toggle, so the point is inside.
			for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
				if ((polygon.get(i).y > p.getY()) != (polygon.get(j).y > p.getY()) &&
						p.getX() < (polygon.get(j).x - polygon.get(i).x) * (p.getY() - polygon.get(i).y)
								/ (polygon.get(j).y - polygon.get(i).y) + polygon.get(i).x) {
					inside = !inside;
				}
			}

			return inside;
		}

	}

}
