/*
 * Rewrites each DB script piece, given its file name, before EnvironmentManager executes it.
 */
package io.ixmevo.swark.env.utils;

public interface ScriptTransformer {

    String transform(String scriptsFileName, String script);

}
