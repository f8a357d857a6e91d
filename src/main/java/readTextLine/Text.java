/*
 * Reads the file at path line by line, passes each line with its index to the callback, and
 * returns every line read as an array.
 */
package readTextLine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * テキストファイルを1行ずつ読み込み、LineProcess に渡す
 */

public class Text {
	String path;
	LineProcess process;

	public Text(String path, LineProcess process) {
		this.path = path;
		this.process = process;
	}

	public String[] getStrings() {
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line;
			// readLine は \n, \r\n どちらの改行も取り除く
			while ((line = in.readLine()) != null) {
				// The index is taken before the add, so the first line gets 0.
				process.process(line, lines.size());
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines.toArray(new String[0]);
	}
}
