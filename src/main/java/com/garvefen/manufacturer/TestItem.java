/*
 * Maps one production test item to the test_item table through LiteOrm annotations. The id is the
 * primary key and is assigned by the caller rather than by the database; the constructor leaves it
 * 0 until setId is called.
 */
package com.garvefen.manufacturer;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * Field and column names differ: testProject is stored in column testItem and testCondition in
 * column detail.
 */
@Table("test_item")
public class TestItem {
    //唯一标识
    @Column("id")
    @PrimaryKey(AssignType.BY_MYSELF)
    private int id;
    //测试项
    @Column("testItem")
    private String testProject;
    //检测条件
    @Column("detail")
    private String testCondition;
    //设备类型
    @Column("deviceType")
    private String deviceType;
    //测试项缩写
    @Column("abbreviation")
    private String abbreviation;

    /**
     * The argument order (abbreviation, deviceType, testProject, testCondition) differs from the
     * field order, so callers must match it.
     */
    public TestItem(String abbreviation, String deviceType, String testProject, String testCondition) {
        this.testProject = testProject;
        this.testCondition = testCondition;
        this.deviceType = deviceType;
        this.abbreviation = abbreviation;
    }


    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getTestProject() {
        return testProject;
    }

    /**
     * Returns the same field as getTestProject.
     */
    public String getTestName() {
        return testProject;
    }

    public void setTestProject(String testProject) {
        this.testProject = testProject;
    }

    /**
     * Reads testCondition, which is stored in the detail column.
     */
    public String getTheCondition() {
        return testCondition;
    }

    public void setTheCondition(String testCondition) {
        this.testCondition = testCondition;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
