/*
 * Wraps a list to offer callback-style iteration, filtering and mapping over it. of stores the
 * list reference as given, so later changes to that list are seen by this wrapper. filter and map
 * build new ArrayLists and leave the wrapped list unchanged; a null callback makes forEach do
 * nothing and makes filter and map return an empty list.
 */
package com.garvefen.hp.stream;

import java.util.ArrayList;
import java.util.List;

public class StreamList<T> {
    private List<T> list;

    public static <T> StreamList<T> of(List<T> list){
        StreamList<T> streamList = new StreamList<>();
        streamList.list = list;
        return streamList;
    }

    public void forEach(OnForEach<T> forEach){
        if(forEach != null){
            for(T t : list){
                forEach.onForEach(t);
            }
        }
    }

    public void forEach(OnForEachWithIndex<T> forEach){
        if(forEach != null){
            int size = list.size();
            // Reads the size once and fetches by index, handing each element its position,
            // starting at 0.
            for(int index = 0; index < size; index++){
                T t = list.get(index);
                forEach.onForEach(index,t);
            }
        }
    }

    public List<T> filter(OnFilter<T> filter){
        List<T> result = new ArrayList<>();
        if(filter != null){
            for(T t : list){
                if(filter.onFilter(t)){
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Keeps order and size one to one: a list of three values yields three mapped results in the
     * same order.
     */
    public <V> List<V> map(OnMap<T, V> map){
        List<V> result = new ArrayList<>();
        if(map != null){
            for(T t : list){
                result.add(map.onMap(t));
            }
        }
        return result;
    }

    public interface OnForEachWithIndex<T>{
        void onForEach(int index, T t);
    }

    public interface OnForEach<T>{
        void onForEach(T t);
    }

    public interface OnFilter<T> {
        boolean onFilter(T t);
    }

    public interface OnMap<T , V>{
        V onMap(T t);
    }
}
