package com.cm.base.infoc.model;

/** One line of kfmt.dat: the table name and the whole line. */
public class FormatEntry {
    public String name;
    public String format;
}
