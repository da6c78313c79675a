/*
 * Reads a GPX file line by line into an OSMContainer. Each track point with lat and lon attributes
 * becomes a Node. At each </trk> the collected points become a Way with a LineString geometry and
 * a name tag from the last <name> line seen. Nodes and ways take ids from one shared counter
 * starting at 0.
 */
package control.io;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

import model.Node;
import model.OSMContainer;
import model.Tag;
import model.Tags;
import model.Way;

public class GPX_IO {
	public static OSMContainer readGPX(File file) throws FileNotFoundException, IOException {
		OSMContainer container=new OSMContainer();
		FileReader fr=new FileReader(file);
		BufferedReader br=new BufferedReader(fr);
		Node node=null;
		Way way=null;
		
		String name="";
		
		LinkedList<Node> tracknodes=new LinkedList<Node>();

		String line=br.readLine();
		int linenumber=0;
		char anzeichen;
		/*
		 * Expected structure:
		 * <gpx ...>
		 *   <trk><name>...</name>
		 *     <trkseg>
		 *       <trkpt lat="..." lon="..."> ... </trkpt>
		 *     </trkseg>
		 *   </trk>
		 * </gpx>
		 */
		long id=-1;
		
		// the quote character used after version= in the header is used to delimit attribute values
		try{
			// If version= is missing, index 7 of the line is used instead; only an exception, as
			// with a shorter or null line, selects the double quote.
			anzeichen=line.charAt(line.indexOf("version=")+8);
		} catch (Exception e){
			anzeichen='"';
		}
		
		while (br.ready()){
			linenumber++;
			line=br.readLine();
			if (line.contains("<name>")){
				name=line.substring(line.indexOf("<name>")+6,line.indexOf("</name"));
			}
			if (line.contains("</trk>")){
				Coordinate[] c=new Coordinate[tracknodes.size()];
				int i=0;
				for (Node pos:tracknodes){
					// JTS coordinates take x first, so longitude comes before latitude.
					c[i]=new Coordinate(pos.getLongitude(),pos.getLatitude());
					i++;
				}
				GeometryFactory gf=new GeometryFactory();
				LineString ls=gf.createLineString(c);
				// The way takes the id after its last node, e.g. points 0 to 4 give way id 5.
				way=new Way(++id,new Tags(),ls);
				way.getTags().put(new Tag("name",name));
				container.put(way);
				tracknodes=new LinkedList<Node>();
			}
			
			if (line.contains("<trkpt")){
				// The id is taken before parsing, so a skipped point still uses up a number.
				id++;
				int startLat=line.indexOf("lat=")+5;
				int startLon=line.indexOf("lon=")+5;
				// The offset 5 skips "lat=" and its delimiter, so a value below 5 means lat= was
				// not found.
				if (startLat<5) continue;
				float latitude=0,longitude=0;
				try{
					latitude=Float.parseFloat(line.substring(startLat,line.indexOf(anzeichen,startLat)));
					longitude=Float.parseFloat(line.substring(startLon,line.indexOf(anzeichen,startLon)));
				} catch (NumberFormatException e){
					System.err.println("Fehler in Zeile "+linenumber+". "+line);
					e.printStackTrace();
					// a point that cannot be placed is left out of the track
					continue;
				}
				node=new Node(id,latitude,longitude);
				tracknodes.add(node);
				
				// A self-closing point is stored at once; other points are stored at their
				// </trkpt> line.
				if (line.contains("/>")){
					container.put(node.getID(),node);
					node=null;
				}
			} else
			if (line.contains("</trkpt>")){
				if (node==null){
					System.err.println("null-Node geschlossen in Zeile "+linenumber);
				} else{
					container.put(node.getID(),node);
					node=null;
				}
			}

		}
		
		
		br.close();
		fr.close();
		return container;
	}
}
