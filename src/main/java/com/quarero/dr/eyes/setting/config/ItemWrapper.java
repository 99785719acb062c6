/*
 * One key with its Item list: the element shape Gson fills from settings.json and the argument to
 * BaseConfig.putItemWrapper.
 */
package com.quarero.dr.eyes.setting.config;

import java.util.ArrayList;
import java.util.List;

public class ItemWrapper {
    public String key;
    public List<Item> item;

    /**
     * Pairs ids and texts by position: ids ["0","1"] and texts ["Off","On"] give items ("0","Off")
     * and ("1","On").
     */
    public static ItemWrapper fromIdsAndTexts(String key, List<String> ids, List<String> texts) {
        ItemWrapper wrapper = new ItemWrapper();
        // With a null argument or unequal list sizes, the wrapper is returned with key and item
        // both left null.
        if (key != null && ids != null && texts != null && ids.size() == texts.size()) {
            wrapper.key = key;
            wrapper.item = new ArrayList<>();
            for (int i = 0, size = ids.size(); i < size; i++) {
                wrapper.item.add(new Item(ids.get(i), texts.get(i)));
            }
        }

        return wrapper;
    }
}
