/*
 * Filename filter that keeps thumbnails of the current floor.
 */
package tw.melmemex.map;

import java.io.File;
import java.io.FilenameFilter;

class ThumbnailFileFilter implements FilenameFilter {
	final MapFragment.MapSetupTask task;

	ThumbnailFileFilter(MapFragment.MapSetupTask task) {
		this.task = task;
	}

	@Override
	public boolean accept(File file, String name) {
		String flag = "thumb";
		// For example, floor id 3 matches "map_3_thumb.png" but not "map_31_thumb.png".
		return name.contains(flag) && name.contains("_" + task.mapFragment.floor.getFloorId() + "_");
	}
}
