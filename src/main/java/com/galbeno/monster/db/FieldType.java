package com.galbeno.monster.db;

/**
 *  FieldType - description of the different type of fields
 */
public enum FieldType {
  STRING, NUMBER, DATE, BOOLEAN, URL, BINARY
}
