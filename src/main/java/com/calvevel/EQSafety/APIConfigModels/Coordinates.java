/*
 * Wraps a mutable list whose elements are raw List values and which starts empty; it has no Gson
 * annotations and is not Parcelable.
 */
package com.calvevel.EQSafety.APIConfigModels;

import java.util.ArrayList;
import java.util.List;

public class Coordinates {
    ArrayList<List> mcoordinates = new ArrayList<List>();

    public ArrayList<List> getMcoordinates() {
        return mcoordinates;
    }

    public void setMcoordinates(ArrayList<List> mcoordinates) {
        this.mcoordinates = mcoordinates;
    }
}
