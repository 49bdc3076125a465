/*
 * Serializable base shared by the map data records, adding nothing to Taggable.
 */
package tw.melmemex.map.data;

import java.io.Serializable;

import tw.melmemex.utils.Taggable;

class DataItem extends Taggable implements Serializable {

}
