/*
 * Saves and restores a filter pipeline as line-oriented XML-like text. write walks the
 * PipelineWindow's view frames twice: first it emits a <view> block for each view with its
 * position and type-specific settings, then a <connection> for each input link. When a MapViewer
 * is given, it adds a <layout> block with layer and legend order. read finds elements by substring
 * search, so each element must sit on its own line in the order write emits. Views are created
 * through the window's factory methods and kept in an id map until their connections are resolved.
 */
package control.io;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import model.GeoPosition;
import model.OSMContainer;

import view.DoubleColorHolder;
import view.MapViewer;
import view.filter.Filter;
import view.filter.HasOutput;
import view.filter.InputContainer;
import view.filter.MultipleInputContainer;
import view.filter.PipelineWindow;
import view.filter.ViewFrame;
import view.filter.ViewPanel;
import view.filter.views.AreaShapeView;
import view.filter.views.FileReaderView;
import view.filter.views.FileWriterView;
import view.filter.views.FilterView;
import view.filter.views.LabelView;
import view.filter.views.LabeledPointView;
import view.filter.views.ShapeView;
import view.filter.views.SimplePaintInformation;
import view.shapes.Layer;

public class Filter_IO {
	
	/**
	 * Exports the information of the current pipeline to the given file.
	 * @param file The File to write to
	 * @param ff The PipelineWindow to read from
	 * @param mapViewer The map viewer whose layout is stored, may be null
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void write(File file, PipelineWindow ff, MapViewer mapViewer) throws  FileNotFoundException, IOException{
		FileOutputStream fw=new FileOutputStream(file);
		// UTF-8 is used both here and in read, matching the encoding declared on the first line.
		OutputStreamWriter osw=new OutputStreamWriter(fw,"UTF8");
		BufferedWriter bw=new BufferedWriter(osw);
		bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		bw.write("<pipeline>\n<views>\n");
		//speichere die ViewFrames für alle Typen, die automatisch Objekt anlegen
		for (ViewFrame vf : ff.getViewFrames()){
			ViewPanel vp=vf.getView();
			// The fully qualified class name is stored, but read only compares its last
			// dot-separated segment.
			bw.write("<view>\n\t<id>"+vp.getID()+"</id>\n\t<class>"+vp.getClass().getName()+"</class>\n");
			
			// Frame coordinates come from Point.getX/getY as doubles such as 120.0; read parses
			// them as float and truncates them to int.
			bw.write("\t<x>"+vf.getLocation().getX()+"</x>\n");
			bw.write("\t<y>"+vf.getLocation().getY()+"</y>\n");
			bw.write("\t<minimized>"+vf.isMinimized()+"</minimized>\n");
			
			//<file>
			if (vp instanceof FileReaderView){
				FileReaderView v=(FileReaderView)vp;
				// Both file views use the "< file>" spelling with a space, and read searches for
				// exactly that text, so the writer and reader must change together.
				bw.write("\t< file>"+v.getFile().getAbsolutePath()+"< /file>\n");
			} else
			
			if (vp instanceof FileWriterView){
				FileWriterView v=(FileWriterView)vp;
				bw.write("\t< file>"+v.getFile().getAbsolutePath()+"< /file>\n");
			} else
			
			//<nodes>, <ways>, <relations>, <include>, <exclude>
			if (vp instanceof FilterView){
				FilterView v=(FilterView)vp;
				Filter f=v.getFilter();
				bw.write("\t<nodes>"+f.isAffectNodes()+"</nodes>\n");
				bw.write("\t<ways>"+f.isAffectWays()+"</ways>\n");
				bw.write("\t<relations>"+f.isAffectRelations()+"</relations>\n");
				// Tags are joined with commas and read splits on commas, so a tag is expected to
				// contain none; a null array writes an empty element, which read turns into an
				// empty array.
				bw.write("\t<include>");
				if (f.getIncludedTags()!=null){
					for (int i=0;i<f.getIncludedTags().length;i++){
						if (i>0) bw.write(',');
						bw.write(f.getIncludedTags()[i]);
					}
				}
				bw.write("</include>\n");
				bw.write("\t<exclude>");
				if (f.getExcludedTags()!=null){
					for (int i=0;i<f.getExcludedTags().length;i++){
						if (i>0) bw.write(',');
						bw.write(f.getExcludedTags()[i]);
					}
				}
				bw.write("</exclude>\n");
			}
			//<key>, <description>
			if (vp instanceof ShapeView){
				ShapeView v=(ShapeView)vp;
				bw.write("\t<key>"+v.getLayerKey()+"</key>\n");
				bw.write("\t<description>"+v.getLegendeName()+"</description>\n");
			}
			//<stroke>
			if (vp instanceof ShapeView){
				ShapeView v=(ShapeView)vp;
				// getRGB packs alpha into the top byte, e.g. red at alpha 128 gives 0x80FF0000,
				// written as -2130771968; read's Color(int) drops that byte, so alpha is written
				// separately on the next line.
				bw.write("\t<color>"+v.getColorholder().getColor().getRGB()+"</color>\n");
				bw.write("\t<transparency>"+v.getColorholder().getColor().getAlpha()+"</transparency>\n");
				bw.write("\t<width>"+v.getStrokeWidth()+"</width>\n");
			}
			//fillcolor
			if (vp instanceof AreaShapeView){
				AreaShapeView v=(AreaShapeView)vp;
				bw.write("\t<fillcolor>"+v.getColorholder().getFillColor().getRGB()+"</fillcolor>\n");
				bw.write("\t<filltransparency>"+v.getColorholder().getFillColor().getAlpha()+"</filltransparency>\n");
			}
			//fillcolor and center to center
			if (vp instanceof LabelView){
				LabelView v=(LabelView)vp;
				bw.write("\t<fillcolor>"+v.getColorholder().getFillColor().getRGB()+"</fillcolor>\n");
				bw.write("\t<filltransparency>"+v.getColorholder().getFillColor().getAlpha()+"</filltransparency>\n");
				bw.write("\t<corona>"+v.isCorona()+"</corona>\n");
				bw.write("\t<center>true</center>\n");
			}
			// Latitude and longitude are written as a pair, and read sets the position only once
			// both have arrived.
			if (vp instanceof LabeledPointView){
				LabeledPointView v=(LabeledPointView)vp;
				bw.write("\t<fillcolor>"+v.getColorholder().getFillColor().getRGB()+"</fillcolor>\n");
				bw.write("\t<filltransparency>"+v.getColorholder().getFillColor().getAlpha()+"</filltransparency>\n");
				bw.write("\t<corona>"+v.isCorona()+"</corona>\n");
				bw.write("\t<latitude>"+v.getPosition().getLatitude()+"</latitude>\n");
				bw.write("\t<longitude>"+v.getPosition().getLongitude()+"</longitude>\n");
			}
			bw.write("</view>\n");
		}
		bw.write("</views>\n");
		//dependencies
		
		bw.write("<dependencies>\n");
		// Dependencies follow all views so that, on reading, every id named by a connection is
		// already in the id map.
		for (ViewFrame vf : ff.getViewFrames()){
			// A union has several sources: one connection for each of its source containers.
			if (vf.getView() instanceof MultipleInputContainer){
				MultipleInputContainer m=(MultipleInputContainer)vf.getView();
				for (OSMContainer c : m.getSourceContainers()){
					for (HasOutput source : m.getSources()){
						for (int j=0;j<source.getOutputContainer().length;j++){
							// Output slots are compared by identity, and the matching slot index j
							// is written so read can reconnect to the same output, e.g. a match in
							// the second output slot writes 1.
							if (source.getOutputContainer()[j]==c){
								bw.write("\t<connection>\n");
								bw.write("\t\t<source>"+((ViewPanel)source).getID()+"</source>\n");
								bw.write("\t\t<sourcecontainer>"+j+"</sourcecontainer>\n");
								bw.write("\t\t<destination>"+vf.getView().getID()+"</destination>\n");
								bw.write("\t</connection>\n");
							}
						}
					}
				}
			} else
			if (vf.getView() instanceof InputContainer){
				InputContainer i=(InputContainer)vf.getView();
				// A view without an input yet produces no connection.
				if (i.hasInputContainer()){
					//write dependency
					bw.write("\t<connection>\n");
					//Source
					bw.write("\t\t<source>"+((ViewPanel)i.getSource()).getID()+"</source>\n");
					// The index of the first output slot identical to the view's source container
					// is written; if none matches, no <sourcecontainer> line appears and read
					// falls back to slot 0.
					for (int j=0;j<i.getSource().getOutputContainer().length;j++){
						if (i.getSource().getOutputContainer()[j]==i.getSourceContainer()){
							bw.write("\t\t<sourcecontainer>"+j+"</sourcecontainer>\n");
							break;
						}
					}
					
					//Destination
					bw.write("\t\t<destination>"+vf.getView().getID()+"</destination>\n");
					
					bw.write("\t</connection>\n");
				}
				
				
			}
		}
		
		bw.write("</dependencies>\n");
		
		bw.write("</pipeline>\n");
		
		//write layer order for initialization
		if (mapViewer!=null){
			bw.write("<layout>\n");
			bw.write("\t<center>"+mapViewer.getCenter()+"</center>\n");
			bw.write("\t<zoom>"+mapViewer.getZoom()+"</zoom>\n");
			bw.write("\t<baselayer>"+mapViewer.getTileSource().getName()+"</baselayer>\n");
			
			// The number attribute sizes read's layer array; read takes the text after the opening
			// double quote up to the next quote.
			bw.write("\t<layer number=\""+mapViewer.getLayers().size()+"\">\n");
			// Layers are written from the highest index down, each with its own index as position,
			// so read places each key back by position whatever the line order.
			for (int i=mapViewer.getLayers().size()-1;i>=0;i--){
				Layer l=(Layer)mapViewer.getLayers().get(i);
				// Read only picks up lines containing "key" between the "<layer" and "</layer>"
				// lines.
				bw.write("\t\t<key=\""+l.getName()+"\" position=\""+i+"\"/>\n");
			}
			bw.write("\t</layer>\n");
			
			bw.write("\t<legend>\n");
			// Legend lines use the same key form but follow </layer>, so read's key handling,
			// active only inside the layer list, does not pick them up.
			for (int i=0;i<mapViewer.getLegendItems().size();i++){
				Layer l=(Layer)mapViewer.getLegendItems().get(i);
				bw.write("\t\t<key=\""+l.getName()+"\" position=\""+i+"\"/>\n");
			}
			bw.write("\t</legend>\n");
			
			bw.write("</layout>");
		}
		// Flushing before closing pushes buffered text through the UTF-8 writer to the file.
		bw.flush();
		bw.close();
		osw.close();
		fw.close();

	}
	
	/**
	 * Rebuilds the pipeline by testing each line against every known tag in turn, so a line
	 * holding several tags triggers each matching branch. State between lines lives in locals: vp
	 * is the view being filled, id is its number, and source, sourcecontainer and destination
	 * describe the pending connection. Views must be complete before the connections that name
	 * them.
	 */
	public static void read(File file, PipelineWindow ff,MapViewer mapviewer) throws  FileNotFoundException, IOException{
		FileInputStream fis=new FileInputStream(file);
		InputStreamReader isr=new InputStreamReader(fis,"UTF8");
		BufferedReader br=new BufferedReader(isr);

		//id, viewpanel
		HashMap<Integer, ViewPanel> map=new HashMap<Integer,ViewPanel>();
		String[] layerOrder=null;
		// Tracks the current section; only the value 6, inside the layer list, changes how lines
		// are handled.
		int layer=0;
		
		ViewPanel vp=null;
		int id=0,  x=0, y=0,source=-1, destination=-1, sourcecontainer=-1, destinationcontainer=-1;
		double latitude=-1,longitude=-1;
		while (br.ready()){
			String line=br.readLine();
			if (line.contains("<views>")){
				layer=1;
			}
			if (line.contains("<view>")){
				layer=2;
			}
			//<view>
			
			//<id>
			if (line.contains("<id>")){
				// The offset 4 skips "<id>", and the id must be an integer.
				id=Integer.parseInt(line.substring(line.indexOf("<id>")+4,line.indexOf("</id>")));
			}
			
			//<class>
			if (line.contains("<class>")){
				String c=line.substring(line.indexOf("<class>")+7,line.indexOf("</class>"));
				String[] types=c.split("\\.");
				// Only the simple class name is matched, case-insensitively, and "FileView" is
				// accepted as a second name for the reader view. An unknown name leaves vp as it
				// was and is only reported on standard output.
				String t=types[types.length-1];
				if (t.equalsIgnoreCase("FileReaderView") || t.equalsIgnoreCase("FileView")){
					vp=ff.createFileView();
				} else if (t.equalsIgnoreCase("FileWriterView")){
					vp=ff.createOutputView();
				} else if (t.equalsIgnoreCase("FilterView")){
					vp=ff.createFilterView();
				} else if (t.equalsIgnoreCase("SwitchView")){
					vp=ff.createSwitchView();
				} else if (t.equalsIgnoreCase("ContainerView")){
					vp=ff.createContainerView();
				} else if (t.equalsIgnoreCase("TagCountView")){
					vp=ff.createTagCountView();
				} else if (t.equalsIgnoreCase("LineShapeView")){
					vp=ff.createLineShapeView();
				} else if (t.equalsIgnoreCase("PointView")){
					vp=ff.createPointView();
				} else if (t.equalsIgnoreCase("ArrowShapeView")){
					vp=ff.createArrowShapeView();
				} else if (t.equalsIgnoreCase("AreaShapeView")){
					vp=ff.createAreaShapeView();
				} else if (t.equalsIgnoreCase("LabelView")){
					vp=ff.createLabelView();
				} else if (t.equalsIgnoreCase("LabeledPointView")){
					vp=ff.createLabeledPointView();
				} else if (t.equalsIgnoreCase("UnionView")){
					vp=ff.createUnionView();
				} else {
					System.out.println("Class '"+t+"' is not known.");
				}
			}
			//<x>
			if (line.contains("<x>")){
				x=(int) Float.parseFloat(line.substring(line.indexOf("<x>")+3,line.indexOf("</x>")));
				// The location uses whatever y holds now and is set again once <y> is read, so
				// after both lines the frame sits at (x, y); <class> must come first so that vp is
				// set.
				vp.getParent().setLocation(x,y);
			}
			//<y>
			if (line.contains("<y>")){
				y=(int) Float.parseFloat(line.substring(line.indexOf("<y>")+3,line.indexOf("</y>")));
				vp.getParent().setLocation(x,y);
			}
			
			//<minimized>
			if (line.contains("<minimized>")){
				// The offset 11 skips "<minimized>", and the frame is resized after its minimized
				// state changes.
				boolean mini=Boolean.parseBoolean(line.substring(line.indexOf("<minimized>")+11,line.indexOf("</minimized>")));
				vp.getViewFrame().minimize(mini);
				vp.getViewFrame().updateSize();
			}
			
			//< file>
			if (line.contains("< file>")){
				String path=line.substring(line.indexOf("< file>")+7,line.indexOf("< /file>"));
				
				// One "< file>" element serves both file view types; other types ignore it.
				if (vp instanceof FileReaderView) ((FileReaderView)vp).setFile(new File(path));
				if (vp instanceof FileWriterView) ((FileWriterView)vp).setFile(new File(path));
			}
			
			//<nodes>, <ways>, <relations>, <include>, <exclude>
			if (line.contains("<nodes>")){
				String use=line.substring(line.indexOf("<nodes>")+7,line.indexOf("</nodes>"));
				// Only "true" changes the filter; any other value leaves the freshly created
				// view's default.
				if (use.equalsIgnoreCase("true")) ((FilterView)vp).setCheckNode(true);
			}
			if (line.contains("<ways>")){
				String use=line.substring(line.indexOf("<ways>")+6,line.indexOf("</ways>"));
				if (use.equalsIgnoreCase("true")) ((FilterView)vp).setCheckWays(true);
			}
			if (line.contains("<relations>")){
				String use=line.substring(line.indexOf("<relations>")+11,line.indexOf("</relations>"));
				if (use.equalsIgnoreCase("true")) ((FilterView)vp).setCheckRelations(true);
			}
			if (line.contains("<include>")){
				String[] tags=null;
				// A failure here is printed to standard error, and the filter keeps the include
				// tags it had before.
				try {
					String tagsline=line.substring(line.indexOf("<include>")+9,line.indexOf("</include>"));
					tags=tagsline.split(",");
					if (tags==null) tags=new String[0];
					else {
						// Empty entries become null, and a lone empty entry means no tags, e.g.
						// "highway,,name" gives {"highway", null, "name"}, while an empty element
						// gives {""}, then {null}, then an empty array.
						for (int i=0;i<tags.length;i++) if (tags[i].isEmpty()) tags[i]=null; 
						if (tags.length==1 && (tags[0]==null || tags[0].isEmpty())) tags=new String[0];
					}
					((FilterView)vp).setIncludeTags(tags);
				} catch (Exception e){
					System.err.println("Reading error in Line '"+line+"'");
					System.err.println("tags:"+tags);
					e.printStackTrace();
				}
			}
			if (line.contains("<exclude>")){
				String tagsline=line.substring(line.indexOf("<exclude>")+9,line.indexOf("</exclude>"));
				String[] tags=tagsline.split(",");
				// Unlike include, empty middle entries stay empty strings; only a single empty
				// entry becomes an empty array.
				if (tags!=null && tags.length==1 && (tags[0]==null || tags[0].isEmpty()))
					tags=new String[0];
				
				((FilterView)vp).setExcludeTags(tags);
			}
			
			//<key>, <description>
			if (line.contains("<key>")){
				// This branch and the description, colour and width branches cast vp to
				// SimplePaintInformation.
				String key=line.substring(line.indexOf("<key>")+5,line.indexOf("</key>"));
				((SimplePaintInformation)vp).setLayerKey(key);
			}
			
			if (line.contains("<description>")){
				String description=line.substring(line.indexOf("<description>")+13,line.indexOf("</description>"));
				((SimplePaintInformation)vp).setLegendeText(description);
			}
			//<stroke>
			if (line.contains("<color>")){
				String color=line.substring(line.indexOf("<color>")+7,line.indexOf("</color>"));
				Color c=new Color(Integer.parseInt(color));
				((SimplePaintInformation)vp).setLineColor(c);
			}
			if (line.contains("<transparency>")){
				String color=line.substring(line.indexOf("<transparency>")+14,line.indexOf("</transparency>"));
				int alpha=Integer.parseInt(color);
				// The new alpha is combined with the RGB last set by <color>, so <color> must come
				// before <transparency>, as write orders them.
				Color old=((ShapeView)vp).getColorholder().getColor();
				Color c=new Color(old.getRed(),old.getGreen(),old.getBlue(),alpha);
				((SimplePaintInformation)vp).setLineColor(c);
			}
			//fillcolor
			if (line.contains("<fillcolor>")){
				String color=line.substring(line.indexOf("<fillcolor>")+11,line.indexOf("</fillcolor>"));
				// As with the line colour, Color(int) yields an opaque colour, and
				// <filltransparency> restores the alpha afterwards.
				Color c=new Color(Integer.parseInt(color));
				((DoubleColorHolder)((ShapeView)vp).getColorholder()).setFillColor(c);
			}
			if (line.contains("<filltransparency>")){
				String color=line.substring(line.indexOf("<filltransparency>")+18,line.indexOf("</filltransparency>"));
				int alpha=Integer.parseInt(color);
				Color old=((DoubleColorHolder)((ShapeView)vp).getColorholder()).getFillColor();
				Color c=new Color(old.getRed(),old.getGreen(),old.getBlue(),alpha);
				((DoubleColorHolder)((ShapeView)vp).getColorholder()).setFillColor(c);
			}
			if (line.contains("<corona>")){
				String description=line.substring(line.indexOf("<corona>")+8,line.indexOf("</corona>"));
				// A corona line on a view of another type fails the cast, and that exception is
				// caught and ignored.
				try{
					if (vp instanceof LabelView) ((LabelView)vp).setCorona(Boolean.parseBoolean(description));
					else ((LabeledPointView)vp).setCorona(Boolean.parseBoolean(description));
				} catch (Exception e){
					
				}
			}
			
			if (line.contains("<latitude>")){
				String description=line.substring(line.indexOf("<latitude>")+10,line.indexOf("</latitude>"));
				latitude=Double.parseDouble(description);
				// The position is set when the second value of the pair arrives and the first is
				// above zero; both are then reset to -1 so a later view starts without stale
				// values.
				if (longitude>0){
					((LabeledPointView)vp).setPosition(new GeoPosition(latitude,longitude));
					latitude=-1;
					longitude=-1;
				}
			}
			if (line.contains("<longitude>")){
				String description=line.substring(line.indexOf("<longitude>")+11,line.indexOf("</longitude>"));
				longitude=Double.parseDouble(description);
				if (latitude>0){
					((LabeledPointView)vp).setPosition(new GeoPosition(latitude,longitude));
					latitude=-1;
					longitude=-1;
				}
			}
			
			//width
			if (line.contains("<width>")){
				String ws=line.substring(line.indexOf("<width>")+7,line.indexOf("</width>"));
				float width=Float.parseFloat(ws);
				((SimplePaintInformation)vp).setStrokeWidth(width);
			}
			//</view>
			if (line.contains("</view>")){
				// The finished view is stored under its id, after which vp is cleared and id is
				// set to -1 until the next view block.
				map.put(id, vp);
				vp=null;
				id=-1;
			}
			//<connection>
			
			//	<source>
			if (line.contains("<source>")){
				String ws=line.substring(line.indexOf("<source>")+8,line.indexOf("</source>"));
				// Source and destination keep their values until the next connection overwrites
				// them.
				source=Integer.parseInt(ws);
			}
			//	<sourcecontainer>
			if (line.contains("<sourcecontainer>")){
				String ws=line.substring(line.indexOf("<sourcecontainer>")+17,line.indexOf("</sourcecontainer>"));
				sourcecontainer=Integer.parseInt(ws);
			}
			
			//	<destination>	
			if (line.contains("<destination>")){
				String ws=line.substring(line.indexOf("<destination>")+13,line.indexOf("</destination>"));
				destination=Integer.parseInt(ws);
			}
			
			//	<destinationcontainer>
			if (line.contains("<destinationcontainer>")){
				String ws=line.substring(line.indexOf("<destinationcontainer>")+22,line.indexOf("</destinationcontainer>"));
				destinationcontainer=Integer.parseInt(ws);
			}
			//</connection>
			if (line.contains("</connection>")){
				// This check only logs; the connection is made regardless.
				if (((HasOutput)map.get(source)).getOutputContainer()[0]==null)
					System.err.println("Outputcontainer ist von "+map.get(source)+" is null!");
				// A connection without <sourcecontainer> links to output slot 0.
				if (sourcecontainer <0) sourcecontainer=0;
				((InputContainer)map.get(destination)).setInputContainer((HasOutput) map.get(source), sourcecontainer);
				sourcecontainer=-1;
				destinationcontainer=-1;
			}
			
			//read layers
			if (line.contains("<layout>")){
				layer=5;
			}
			if (line.contains("<layer")){
				layer=6;
				String number;
				// "number=" plus the opening quote is 8 characters, e.g. for a tab followed by
				// <layer number="3"> pos is 16 and number is "3"; without the attribute pos is 7,
				// so no array is created.
				int pos=line.indexOf("number=")+8;
				if (pos>8){
					number=line.substring(pos,line.indexOf("\"",pos));
					layerOrder=new String[Integer.parseInt(number)];
				}
			}
			if (line.contains("</layer>")){
				layer=5;
			}
			// Inside the layer list, any line containing "key" is handled here; "key=" plus its
			// quote is 5 characters and "position=" plus its quote is 10, and a non-numeric
			// position is skipped.
			if (layer==6 && line.contains("key")){
				int pos=line.indexOf("key=")+5;
				String key=line.substring(pos,line.indexOf("\"",pos));
				pos=line.indexOf("position=")+10;
				String position=line.substring(pos,line.indexOf("\"",pos));
				try{
					int index=Integer.parseInt(position);
					layerOrder[index]=key;
				} catch (NumberFormatException e){
					
				}
			}
		}
		br.close();
		isr.close();
		fis.close();
		//init layer order
		ff.setLayer(layerOrder);
	}
}
