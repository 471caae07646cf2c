package org.obtabex.constants;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.obtabex.main.ObtaBex;

public class Script {

	public final String scriptName;

	private final File file;
	private String source;

	public Script(File file, String scriptName) throws IOException {
		this(file, scriptName, null);
	}

	public Script(File file, String scriptName, String source) throws IOException {
		this.file = file;
		this.scriptName = scriptName;
		this.source = source;

		// With no source given, a stub function declaration named after the file is used. Nothing
		// is written to disk until save().
		if (source == null)
			this.fillEmptyFile();

		// Parent directories are created first so createNewFile does not fail on a missing folder.
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();

		if (!file.exists())
			file.createNewFile();

	}

	private void fillEmptyFile() {
		source = new StringBuilder("").append("var ").append(file.getName()).append(" = function(){").append(ObtaBex.separator).append(ObtaBex.separator).append("}").toString();
	}

	public File getFile() {
		return file;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void save() throws IOException {
		FileWriter fw = new FileWriter(file);
		fw.write(source);
		fw.close();
	}

	public void reload() throws IOException {
		FileReader fr = new FileReader(file);
		StringBuilder builder = new StringBuilder();
		char[] buff = new char[100];
		int index = 0;
		int size = 0;
		// Only the chars returned by each read are appended; -1 marks end of file.
		while ((size = fr.read(buff)) != -1)
			builder.append(buff, index, size);
		fr.close();
		this.source = builder.toString();
	}

	public void delete() {
		file.delete();
	}
}
