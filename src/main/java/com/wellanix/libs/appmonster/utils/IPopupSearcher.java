/*
 * Single-method callback that receives a search string.
 */
package com.wellanix.libs.appmonster.utils;

public interface IPopupSearcher {
	void search(String pString);
}
