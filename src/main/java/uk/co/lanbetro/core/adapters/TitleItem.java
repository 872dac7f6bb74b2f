/*
 * Holds one list row's id, place name and distance text, and reports through the Item interface
 * that it is a special title and not a section; the name and distance can be changed after
 * construction but the id cannot.
 */
package uk.co.lanbetro.core.adapters;

public class TitleItem implements Item {

    private int _id;
    private String _placename;
    private String _distance;

    public void setPlacename(String placename) {
        this._placename = placename;
    }

    public void setDistance(String distance) {
        this._distance = distance;
    }

    public TitleItem(int id, String placename, String distance) {
        _id = id;
        _placename = placename;
        _distance = distance;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    @Override
    public boolean isSpecialTitle() {
        return true;
    }

    public int getID() {
        return _id;
    }

    public String getPlacename() {
        return _placename;
    }


    public String getDistance() {
        return _distance;
    }

}
