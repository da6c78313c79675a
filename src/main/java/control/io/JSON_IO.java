/*
 * Opens the given file in a try-with-resources reader, which closes it again, and returns null
 * without reading.
 */
package control.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import model.OSMContainer;

public class JSON_IO {
	public static OSMContainer read(File jsonFile) throws IOException{
		try (BufferedReader br=new BufferedReader(new FileReader(jsonFile))) {
		
		
			return null;
		}
	}
}
