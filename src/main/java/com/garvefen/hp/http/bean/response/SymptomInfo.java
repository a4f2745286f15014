/*
 * Symptom with a name, an id and an int type code, bound to LiteOrm's table_symptom.
 */
package com.garvefen.hp.http.bean.response;

import com.litesuits.orm.db.annotation.Table;

@Table("table_symptom")
public class SymptomInfo {
    public String name;
    public String id;
    public int type;

}
