/*
 * Loads the kfmt.dat asset into a lookup map of format entries keyed by name, where each usable
 * line reads name:rest and the entry keeps the whole line.
 */
package com.cm.base.infoc.base;

import android.content.Context;
import android.text.TextUtils;

import com.cm.base.infoc.model.FormatEntry;
import com.cm.base.infoc.util.InfocLog;
import com.cm.base.infoc.util.LookupMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FormatTableLoader {
	LookupMap<String, FormatEntry> formats;

	public FormatTableLoader(Context context) {
		BufferedReader bufferedreader = null;
		InputStream inputstream = null;
		try {
			inputstream = context.getAssets().open("kfmt.dat");
			bufferedreader = new BufferedReader(new InputStreamReader(inputstream));
			loadEntries(bufferedreader);
		} catch (IOException ioexception) {
			// Any failure to open or read leaves formats null and discards entries already loaded,
			// so callers must handle a null map.
			formats = null;
        } finally {

            try {
                if(bufferedreader != null)
                    bufferedreader.close();
                if(inputstream != null)
                    inputstream.close();
            } catch (IOException ioexception2) {
            	InfocLog.logException(ioexception2);
            }
        }
	}

	private void loadEntries(BufferedReader bufferedreader) throws IOException {
		formats = new LookupMap<>();
		

		String line;
		while((line = bufferedreader.readLine()) != null) {
			// Empty lines and lines without a colon are logged and skipped rather than stopping
			// the load.
			if(TextUtils.isEmpty(line) || !line.contains(":")) {
				InfocLog.error("kfmt.dat 文件可能被篡改，请检查");
				continue;
			} else {
				// The key is the text before the first colon, so the line "abc:1,2" gives the name
				// "abc" and the format "abc:1,2".
				String name = line.substring(0, line.indexOf(":"));
				FormatEntry entry = new FormatEntry();
				entry.name = name;
				entry.format = line;
				formats.put(name, entry);
			}
		}
	}
}
