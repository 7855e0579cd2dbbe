/*
 * Declares an immutable set of message property names whose only member is "content.body".
 */
package com.fenlefen.dwe.dirscan;

import com.fenlefen.common.util.ImmutablePropertiesSet;

import java.util.Set;

public class DirectoryScannerMessageProperties
{
	public static final Set<String> DIR_SCAN_DEFAULT_PROPS = new ImmutablePropertiesSet(
		new String[]{
				"content.body"});
}
