/*
 * A plain HashMap that adds no behaviour of its own.
 */
package com.cm.base.infoc.util;

import java.util.HashMap;

public class LookupMap<K, V> extends HashMap<K, V> {
}
