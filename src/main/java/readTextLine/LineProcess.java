/*
 * Callback that receives each text line and its zero-based index.
 */
package readTextLine;

/**
 * テキストの1行ごとの処理
 */

public interface LineProcess {
	public void process(String line, int index);
}
