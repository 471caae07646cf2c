/*
 * Keeps a named script's text in memory and mirrors it to one UTF-8 file. Construction ensures the
 * file and its directories exist and builds a function stub when no text is given; save writes the
 * text out, reload reads it back and delete removes the file.
 */
package org.obtabex.constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.obtabex.main.ObtaBex;

public class Script {
    public final String scriptName;
    private final File file;
    private String source;

    public Script(final File file, final String scriptName) throws IOException {
        this(file, scriptName, null);
    }

    public Script(final File file, final String scriptName, final String source) throws IOException {
        this.file = file;
        this.scriptName = scriptName;
        this.source = source;

        // scriptName must already be assigned because the stub embeds it; a non-null source, even
        // an empty one, is kept as given.
        if (source == null)
            this.fillEmptyFile();

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // Only an empty file is created; the source reaches disk only when save is called.
        if (!file.exists())
            file.createNewFile();
    }

    /**
     * The script name becomes the variable name. For example, "a" yields "var a = function(){...}".
     */
    private void fillEmptyFile() {
        this.source = new StringBuilder()
                .append("var ").append(this.scriptName).append(" = ")
                .append("function(){")
                    .append(ObtaBex.separator).append(ObtaBex.separator)
                .append("}")
                .toString();
    }

    public File getFile() {
        return this.file;
    }
    public String getSource() {
        return this.source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void save() throws IOException {
        // FileOutputStream truncates the file, so the source replaces the old contents rather than
        // appending.
        final FileOutputStream fos = new FileOutputStream(this.file);
        final OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
        osw.write(this.source);
        osw.close();
        fos.close();
    }

    public void reload() throws IOException {
        final FileInputStream fis = new FileInputStream(this.file);
        final InputStreamReader isr = new InputStreamReader(fis, Charset.forName("UTF-8"));

        final StringBuilder builder = new StringBuilder();
        final char[] buff = new char[100];
        int size = 0;

        // Appends only the count actually read, so a 250-character file arrives as chunks of 100,
        // 100 and 50.
        while ((size = isr.read(buff)) != -1)
            builder.append(buff, 0, size);

        isr.close();
        fis.close();

        // Overwrites any unsaved in-memory edits.
        this.source = builder.toString();
    }

    public void delete() {
        // The source stays in memory, so a later save can write the file again.
        this.file.delete();
    }
}
