/*
 * Reads the script one character at a time with one character of lookahead, appends command text
 * to a buffer, and cuts it into SqlCommand objects at each unquoted ';' and at the end of input. A
 * quote character opens a span that lasts until the same character comes again. Inside it, a
 * backslash carries the next character along unchanged. Newlines are counted so that each command
 * records the line of its first non-whitespace character.
 */
package com.fenlefen.common.db;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits an SQL script into its commands. A command ends at a ';' outside quotes and comments;
 * "--" and "#" line comments and block comments are dropped.
 */
public class SqlScript
{
    /** One command of a script and the line it starts on. */
    public static class SqlCommand
    {
        private final String sql;
        private final int lineNumber;

        SqlCommand(String sql, int lineNumber)
        {
            this.sql = sql;
            this.lineNumber = lineNumber;
        }

        public String getSQL()
        {
            return sql;
        }

        public int getLineNumber()
        {
            return lineNumber;
        }
    }

    public List<SqlCommand> parse(Reader reader) throws IOException
    {
        List<SqlCommand> commands = new ArrayList<SqlCommand>();
        StringBuilder sql = new StringBuilder();
        int line = 1;
        int start = 0;
        char quote = 0;
        int c = reader.read();
        while (c != -1)
        {
            int next = reader.read();
            if (quote != 0)
            {
                sql.append((char) c);
                if (c == quote)
                    quote = 0;
                else if (c == '\\' && next != -1)
                {
                    sql.append((char) next);
                    if (next == '\n')
                        line++;
                    next = reader.read();
                }
            }
            else if (c == '\'' || c == '"' || c == '`')
            {
                quote = (char) c;
                sql.append((char) c);
            }
            else if ((c == '-' && next == '-') || c == '#')
            {
                // Skips to the end of the line but leaves the newline in c, so the next pass still
                // counts it.
                while (next != -1 && next != '\n')
                    next = reader.read();
                c = next;
                continue;
            }
            else if (c == '/' && next == '*')
            {
                int prev = 0;
                next = reader.read();
                while (next != -1 && !(prev == '*' && next == '/'))
                {
                    if (next == '\n')
                        line++;
                    prev = next;
                    next = reader.read();
                }
                // Drops the closing '/' and moves on to the character after it; an unclosed
                // comment ends the input.
                c = next == -1 ? -1 : reader.read();
                continue;
            }
            else if (c == ';')
            {
                add(commands, sql, start);
                start = 0;
                c = next;
                continue;
            }
            else if (sql.length() > 0 || !Character.isWhitespace(c))
            {
                // Whitespace before a command is skipped, so the first kept character sets the
                // command's start line.
                if (sql.length() == 0)
                    start = line;
                sql.append((char) c);
            }
            if (c == '\n')
                line++;
            c = next;
        }
        add(commands, sql, start);
        return commands;
    }

    private static void add(List<SqlCommand> commands, StringBuilder sql, int line)
    {
        // Commands that are empty after trimming, such as those from ";;" or trailing blanks, are
        // dropped; the buffer is cleared either way.
        String s = sql.toString().trim();
        if (!s.isEmpty())
            commands.add(new SqlCommand(s, line));
        sql.setLength(0);
    }
}
