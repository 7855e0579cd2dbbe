/*
 * Lists the existing files a path pattern names by walking the pattern one name element at a time.
 * list starts expand at the pattern's root, and expand recurses. A literal element is resolved
 * onto the current path without checking, and a wildcard element is matched against the entries of
 * the current directory. list then turns the paths found into Files and sorts them.
 */
package com.fenlefen.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File name patterns: '*' and '?' (and the other wildcards of java.nio glob syntax) in any part
 * of a path.
 */
public class Glob
{
    private Glob()
    {
    }

    /**
     * @return the existing files the pattern names, sorted by path
     */
    public static List<File> list(String pattern)
    {
        Path p = Paths.get(pattern);
        List<Path> found = new ArrayList<Path>();
        expand(p.getRoot(), p, 0, found);
        List<File> result = new ArrayList<File>();
        for (Path f : found)
            result.add(f.toFile());
        Collections.sort(result);
        return result;
    }

    private static void expand(Path dir, Path pattern, int i, List<Path> found)
    {
        // All elements are used up here, and a path built from literals may not exist, so it is
        // tested before being kept.
        if (i == pattern.getNameCount())
        {
            if (dir != null && Files.exists(dir))
                found.add(dir);
            return;
        }
        String part = pattern.getName(i).toString();
        if (!hasWildcard(part))
        {
            expand(dir == null ? Paths.get(part) : dir.resolve(part), pattern, i + 1, found);
            return;
        }
        Path base = dir == null ? Paths.get(".") : dir;
        if (!Files.isDirectory(base))
            return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(base, part))
        {
            // With no directory yet, only the child's name is kept, so "*.txt" yields "a.txt"
            // rather than "./a.txt".
            for (Path child : ds)
                expand(dir == null ? child.getFileName() : child, pattern, i + 1, found);
        }
        catch (IOException e)
        {
            // an unreadable folder adds nothing
        }
    }

    private static boolean hasWildcard(String s)
    {
        return s.indexOf('*') >= 0 || s.indexOf('?') >= 0 || s.indexOf('[') >= 0 || s.indexOf('{') >= 0;
    }
}
