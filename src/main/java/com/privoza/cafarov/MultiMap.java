/*
 * Stores entries of type, path and absolute path in three parallel lists behind one lazily created
 * shared instance, so one index refers to one entry across all three. add appends to each list
 * together, and every getter reads that same position.
 */
package com.privoza.cafarov;

import java.util.ArrayList;
import java.util.List;

public class MultiMap {

    private static MultiMap multiMap;

    private static List<String> types;

    private static List<String> paths;

    private static List<String> absolutePaths;

    private MultiMap(){

        types = new ArrayList<String>();
        paths = new ArrayList<String>();
        absolutePaths = new ArrayList<String>();

    }

    public void add(String type,String path,String absolute_path){

        types.add(type);
        paths.add(path);
        absolutePaths.add(absolute_path);

    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getSize() - 1.
     */
    public String getType(int index){

        return types.get(index);

    }

    public String getPath(int index){

        return paths.get(index);

    }

    public String getAbsolutePath(int index){

        return absolutePaths.get(index);

    }

    public static MultiMap getInstance(){

        if(multiMap == null){

            multiMap = new MultiMap();

        }

        return multiMap;

    }

    public int getSize(){

        return types.size();

    }

    public void clearAll(){

        // Clears only when all three lists exist, and clears them together so they stay the same
        // length.
        if(types != null && paths != null && absolutePaths != null) {

            types.clear();
            paths.clear();
            absolutePaths.clear();

        }

    }

}
