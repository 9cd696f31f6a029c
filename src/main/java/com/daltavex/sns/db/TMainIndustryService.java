package com.daltavex.sns.db;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The main industries (t_mainindustry) offered when an organization is created or searched.
 */
public class TMainIndustryService {

    public TMainIndustryService(Context context) {
    }

    /**
     * Every industry as a map with its code and name, in stored order.
     */
    public List<Map<String, String>> getAllMainIndustry() {
        return DBHolder.queryList("select code, name from t_mainindustry order by rowid asc");
    }
}
