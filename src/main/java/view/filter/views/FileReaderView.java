/*
 * Lets the user pick a geodata file and load it into one output container that downstream filter
 * views read. The "..." button opens a chooser and hands the chosen file to setFile, which resets
 * the loaded flag and enables "Load Data". loadFileData then picks a reader by file suffix, reads
 * into a temporary container and copies the result into the same long-lived container.
 * getOutputContainer always hands out that one instance, and outputContainerFilled reports whether
 * the last load succeeded. The reset and prepare hooks do nothing, so output only ever appears
 * after an explicit load.
 */
package view.filter.views;

import control.io.GPX_IO;
import control.io.KML_IO;
import control.io.OSM_Doc_IO;
import control.io.SHP_IO;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import model.OSMContainer;

import view.filter.HasOutput;
import view.filter.ViewFrame;
import view.filter.ViewPanel;

/**
 * GUI View to produce outputContainer by reading input from a geodata file (.osm|.xml|.kml|.shp|.gpx)
 */
public class FileReaderView extends ViewPanel implements HasOutput{

    /**
     * Static, so every reader panel shares it; it starts at the working directory and becomes the
     * parent folder of each approved choice.
     */
    static String ioDirectory = ".";
    
    /**
     * Null until a file is chosen; loadFileData reads its name directly and is reached only from
     * "Load Data", which stays disabled until a file is set.
     */
    File file;
    /**
     * Created once in the constructor and refilled in place by each load, so references held by
     * downstream views stay valid.
     */
    OSMContainer container;

    JLabel labelFileName;
    JTextArea textInfo;
    JButton buttonLoadData;
    JButton buttonChangeFile;
    /**
     * False after every setFile and true only after a successful read; outputContainerFilled
     * returns it.
     */
    private boolean loaded = false;
    /**
     * Only the .shp reader reads this flag.
     */
    protected JCheckBox checkSwapCoordinates;

    public FileReaderView(ViewFrame frame) {
        super(frame,new BorderLayout());

        JPanel panelLoad = new JPanel(new BorderLayout());
        buttonChangeFile = new JButton("...");
        labelFileName = new JLabel("**Path**");
        panelLoad.add(buttonChangeFile,"North");
        checkSwapCoordinates = new JCheckBox("Swap Coordinates",false);
        panelLoad.add(checkSwapCoordinates,"Center");
        panelLoad.add(labelFileName,"South");
        add(panelLoad,"North");
        
        JPanel panelData = new JPanel(new BorderLayout());
        buttonLoadData = new JButton("Load Data");
        // Stays disabled until a file has been chosen.
        buttonLoadData.setEnabled(false);
        textInfo = new JTextArea(3,40);
        textInfo.setEditable(false);
        panelData.add(buttonLoadData,"North");
        panelData.add(textInfo,"South");
        add(panelData,"South");
        
        container = new OSMContainer();
        
        buttonChangeFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    String path;
                    // Opens the chooser at the current file if there is one, otherwise at the last
                    // folder used.
                    if(file==null)
                        path = ioDirectory;
                    else
                        path = file.getAbsolutePath();
                    JFileChooser fc = new JFileChooser(path);
                    // Directories must be accepted so the user can navigate; suffixes are matched
                    // with endsWith, which is case-sensitive, so "map.OSM" is hidden.
                    fc.setFileFilter(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            if(file.isDirectory())
                                return true;
                            if(file.getName().endsWith(".osm"))
                                return true;
                            if(file.getName().endsWith(".xml"))
                                return true;
                            if(file.getName().endsWith(".kml"))
                                return true;
                            if(file.getName().endsWith(".shp"))
                                return true;
                            if(file.getName().endsWith(".gpx"))
                                return true;
                            return false;
                        }

                        @Override
                        public String getDescription() {
                            return "Geoinformation (*.osm/*.xml/*.kml/*.shp/*.gpx)";
                        }
                    });
                    int n = fc.showOpenDialog(FileReaderView.this);
                    // Cancelling keeps whatever file was chosen before.
                    if(n==JFileChooser.APPROVE_OPTION){
                        setFile(fc.getSelectedFile());
                        ioDirectory = fc.getSelectedFile().getParent();
                    }
                    // Checked after the dialog so that a cancel with no earlier file leaves
                    // loading disabled.
                    if(file!=null){
                        buttonLoadData.setEnabled(true);
                        textInfo.setText("");
                    }else{
                        buttonLoadData.setEnabled(false);
                    }
                    getParent().getParent().repaint();
                }
            });
        
        buttonLoadData.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    loadFileData();
                }
            });

        setSize(150,120);
    }
    
    public void setFile(File file){
        this.file = file;
        labelFileName.setText(file.getAbsolutePath());
        // Shortens the path so it fits the label: with a text width of 400 px and a label width of
        // 215 px, frac = 200/400 = 0.5, so the last half of the path is kept behind "...". If the
        // label is not laid out yet or the path already fits, frac falls outside 0..1, substring
        // throws, and the full path set above stays.
        try{
            String pathstr = file.getAbsolutePath();
            double dim = labelFileName.getFontMetrics(labelFileName.getFont()).stringWidth(pathstr);
            double frac = (labelFileName.getWidth()-15)/dim;
            String result = pathstr.substring((int) (pathstr.length()*(1.0-frac)));
            labelFileName.setText("..."+result);
        }catch(Exception e){}
        labelFileName.setToolTipText(file.getAbsolutePath());
        // A new file invalidates the previous load; the container keeps its old data, but it is no
        // longer reported as filled.
        this.loaded = false;
        if(file!=null){
            buttonLoadData.setEnabled(true);
            textInfo.setText("");
        }else{
            buttonLoadData.setEnabled(false);
        }
        frame.setNameLabel(file.getName());
    }

    @Override
    public OSMContainer[] getOutputContainer() {
        // A new array each call, but always holding the same container instance.
        return new OSMContainer[]{this.container};
    }

    @Override
    public String[] getOutputContainerLabel() {
        return new String[]{"Out->"};
    }

    @Override
    public boolean outputContainerFilled() {
        return loaded;
    }

    /**
     * Does nothing, so loaded data remains until the next load.
     */
    @Override
    public void resetOutputContainer() {
    }

    @Override
    public void prepareOutputContainer() {
    }
    
    @Override
    public String getComponentName() {
        return "File input "+getID();
    }

    @Override
    public void resetCalculation() {
    }

    public File getFile() {
        return file;
    }

    /**
     * Picks a reader by suffix, testing .osm and .xml first; any other suffix changes nothing and
     * only repaints.
     */
    public void loadFileData() {
        if(file.getName().endsWith(".osm") || file.getName().endsWith(".xml")){
            OSMContainer tcontainer;
            try {
                // Reading into a temporary container first means a failing read leaves the current
                // contents and the loaded flag as they were.
                tcontainer = OSM_Doc_IO.readFile(file);
                // The container is cleared and then refilled, rather than replaced, so its
                // identity is preserved.
                container.clear();
                container.getNodes().putAll(tcontainer.getNodes());
                container.getWays().putAll(tcontainer.getWays());
                // Only the OSM branch copies relations.
                container.getRelations().putAll(tcontainer.getRelations());
                this.loaded = true;
                textInfo.setText("Nodes: "+container.getNodes().size()+"\nWays : "+container.getWays().size()+"\nRelat: "+container.getRelations().size());
            } catch (IOException ex) {
                textInfo.setText("Read error "+ex.getLocalizedMessage());
                Logger.getLogger(FileReaderView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if(file.getName().endsWith(".kml")){
            OSMContainer tcontainer;
            try {
                tcontainer = KML_IO.readKML(file);
                container.clear();
                container.getNodes().putAll(tcontainer.getNodes());
                container.getWays().putAll(tcontainer.getWays());
                this.loaded = true;
                textInfo.setText("Nodes: "+container.getNodes().size()+"\nWays : "+container.getWays().size());
            } catch (Exception ex) {
                textInfo.setText("Read error "+ex.getLocalizedMessage());
                Logger.getLogger(FileReaderView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if(file.getName().endsWith(".shp")){
            OSMContainer tcontainer;
            try {
                // The swap checkbox is read at load time, so toggling it needs another load to
                // take effect.
                tcontainer = SHP_IO.readSHP(file,null,checkSwapCoordinates.isSelected());
                container.clear();
                container.getNodes().putAll(tcontainer.getNodes());
                container.getWays().putAll(tcontainer.getWays());
                this.loaded = true;
                textInfo.setText("Nodes: "+container.getNodes().size()+"\nWays : "+container.getWays().size());
            } catch (Exception ex) {
                textInfo.setText("Read error "+ex.getLocalizedMessage());
                Logger.getLogger(FileReaderView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if(file.getName().endsWith(".gpx")){
            OSMContainer tcontainer;
            try {
                tcontainer = GPX_IO.readGPX(file);
                container.clear();
                container.getNodes().putAll(tcontainer.getNodes());
                container.getWays().putAll(tcontainer.getWays());
                this.loaded = true;
                textInfo.setText("Nodes: "+container.getNodes().size()+"\nWays : "+container.getWays().size());
            } catch (Exception ex) {
                textInfo.setText("Read error "+ex.getLocalizedMessage());
                Logger.getLogger(FileReaderView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Repaints the frame whether or not anything was read.
        getViewFrame().repaint();
    }

}
