/*
 * Turns text into uppercase initials, one character out for each character in, using pinyin4j for
 * Chinese characters.
 */
package cn.dorneza.daydayup.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音工具
 */
public class PinyinUtils {

	/**
	 * 每个汉字拼音的首字母（大写）；其他字符保留，字母转大写
	 */
	public static String getFirstSpell(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] spell = null;
			try {
				// Returns null for characters that have no pinyin. A character with several
				// readings uses the first one.
				spell = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				LogUtil.e("getFirstSpell: " + e);
			}
			if (spell != null && spell.length > 0 && spell[0].length() > 0) {
				sb.append(spell[0].charAt(0));
			} else {
				// Example: "张a1" gives "ZA1": Z from zhang, a uppercased, 1 kept.
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
}
