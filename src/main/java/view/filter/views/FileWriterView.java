/*
 * Writes the output of one connected upstream view to an .osm file. setInputContainer stores the
 * source view and its container instance. calculateAsLeaves asks the source to fill itself when
 * needed and then builds a fresh preparationContainer from the source's nodes, its ways plus their
 * member nodes, and its relations. saveFileData asks for a file if none is set, appends ".osm"
 * when the suffix is missing, and writes the last prepared container, so it saves nothing current
 * until a calculation has run with a filled source.
 */
package view.filter.views;

import control.io.OSM_Doc_IO;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import model.Node;
import model.OSMContainer;
import model.Way;

import view.filter.HasOutput;
import view.filter.InputContainer;
import view.filter.LoopException;
import view.filter.ViewFrame;
import view.filter.ViewPanel;

/**
 * GUI View to write out container input to OSM File (.osm) file
 */
public class FileWriterView extends ViewPanel implements InputContainer{

    /**
     * Static and shared by all writer panels; this is a separate field from the reader's field of
     * the same name.
     */
    static String ioDirectory = ".";
    
    File file;
    /**
     * Replaced as a whole by every preparation; it is what saveFileData writes.
     */
    private OSMContainer preparationContainer;

    JLabel labelFileName;
    JTextArea textInfo;
    JButton buttonSaveData;
    JButton buttonChangeFile;
    private boolean loaded = false;
    private HasOutput sourceView;
    /**
     * The source's own container instance, taken at connection time.
     */
    private OSMContainer sourceContainer;

    public FileWriterView(ViewFrame frame) {
        super(frame,new BorderLayout());

        JPanel panelLoad = new JPanel(new BorderLayout());
        buttonChangeFile = new JButton("...");
        labelFileName = new JLabel("**Path**");
        panelLoad.add(buttonChangeFile,"North");
        panelLoad.add(labelFileName,"South");
        add(panelLoad,"North");
        
        JPanel panelData = new JPanel(new BorderLayout());
        buttonSaveData = new JButton("Save Data");
        // Disabled until a file is chosen or a non-empty result has been prepared.
        buttonSaveData.setEnabled(false);
        textInfo = new JTextArea(3,40);
        textInfo.setEditable(false);
        panelData.add(buttonSaveData,"North");
        panelData.add(textInfo,"South");
        add(panelData,"South");
        
        buttonChangeFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    openFileSelection();
                }
            });
        
        buttonSaveData.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    saveFileData();
                }
            });

        setSize(150,120);
    }
    
    private void openFileSelection(){
        String path;
        if(file==null)
            path = ioDirectory;
        else
            path = file.getAbsolutePath();
        JFileChooser fc = new JFileChooser(path);
        fc.setFileFilter(new FileFilter() {
            // Only .osm files are listed, matched case-sensitively; because this is a save dialog,
            // a typed name may lack the suffix, and saveFileData adds it.
            @Override
            public boolean accept(File file) {
                if(file.isDirectory())
                    return true;
                if(file.getName().endsWith(".osm"))
                    return true;
                return false;
            }

            @Override
            public String getDescription() {
                return "OpenStreetMap Files (*.osm)";
            }
        });
        int n = fc.showSaveDialog(FileWriterView.this);
        if(n==JFileChooser.APPROVE_OPTION){
            setFile(fc.getSelectedFile());
            ioDirectory = fc.getSelectedFile().getParent();
        }
        if(file!=null){
            buttonSaveData.setEnabled(true);
            textInfo.setText("");
        }else{
            buttonSaveData.setEnabled(false);
        }
        // Repaints two levels up to refresh the surrounding view.
        getParent().getParent().repaint();
    }
    
    /**
     * Expects the panel's parent to be a ViewFrame, because the cast fails otherwise; a null file
     * clears the labels and disables saving.
     */
    public void setFile(File file){
        this.file = file;
        if(file!=null){
            buttonSaveData.setEnabled(true);
            labelFileName.setText(file.getName());
            labelFileName.setToolTipText(file.getAbsolutePath());
            ((ViewFrame)getParent()).setNameLabel(file.getName());
        }else{
            buttonSaveData.setEnabled(false);
            ((ViewFrame)getParent()).setNameLabel("");
            labelFileName.setText("...");
            labelFileName.setToolTipText("PATH TO OUTPUT FILE");
        }
    }
    
    @Override
    public String getComponentName() {
        return "Output File "+getID();
    }

    @Override
    public void resetCalculation() {
    }

    public File getFile() {
        return file;
    }

    /**
     * A missing file triggers the chooser, and a cancel returns without writing. The suffix test
     * is case-sensitive: "roads" becomes "roads.osm", but "roads.OSM" becomes "roads.OSM.osm".
     */
    public void saveFileData() {
        if(file==null){
            openFileSelection();
            if(file==null)
                return;
        }
        if(!file.getName().endsWith(".osm")){
            file = new File(file.getAbsolutePath()+".osm");
        }
        // Refreshes the label and frame name in case ".osm" was appended.
        setFile(file);
        try {
            // preparationContainer is null until calculateAsLeaves has prepared a result;
            // failures of every kind are logged and shown.
            OSM_Doc_IO.write(file, preparationContainer);
        } catch (FileNotFoundException ex) {
            // FileNotFoundException must be caught before IOException, its superclass; all three
            // handlers show the message and log it in the same way.
            textInfo.setText("Write error "+ex.getLocalizedMessage());
            Logger.getLogger(FileWriterView.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            textInfo.setText("Write error "+ex.getLocalizedMessage());
            Logger.getLogger(FileWriterView.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            textInfo.setText("Write error "+ex.getLocalizedMessage());
            Logger.getLogger(FileWriterView.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The repaint runs after both success and failure.
        getParent().getParent().repaint();
    }

    @Override
    public boolean hasInputContainer() {
        // Connected means a source view is set; its container may still be empty.
        return sourceView!=null;
    }

    @Override
    public void setInputContainer(HasOutput view, int index) {
        sourceView = view;
        // Keeps the container instance itself, not a copy, so later refills by the source are
        // visible here. A null view disconnects.
        sourceContainer = view == null ? null : view.getOutputContainer()[index];
    }

    @Override
    public HasOutput getSource() {
        return this.sourceView;
    }

    @Override
    public OSMContainer getSourceContainer() {
        return sourceContainer;
    }

    @Override
    public void calculateAsLeaves() {
        // check if source is filled
        if(sourceView==null)
            return;
        // An unfilled source is asked to prepare itself, and a LoopException from a cyclic graph
        // aborts the calculation.
        if(!sourceView.outputContainerFilled()){
            try {
                sourceView.prepareOutputContainer();
            } catch (LoopException ex) {
                Logger.getLogger(FileWriterView.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
        }
        // Checked again because preparing may still leave the source unfilled, as a FileReaderView
        // that has not loaded does; in that case the previous preparationContainer is kept.
        if(sourceView.outputContainerFilled()){
            prepareContainerForSaving();
        }
    }
    
    /**
     * Collects the source nodes, ways and relations, including all nodes referred to
     * by the ways, into the container to be saved.
     */
    private void prepareContainerForSaving() {
        // A fresh container each time, so nothing from an earlier preparation carries over.
        OSMContainer osm = new OSMContainer();
        if(this.sourceContainer.getNodes()!=null){
            for (Map.Entry<Long,Node> entry : this.sourceContainer.getNodes().entrySet()) {
                osm.put(entry.getValue());
            }
        }
        if(this.sourceContainer.getWays()!=null){
            for (Map.Entry<Long,Way> entry : this.sourceContainer.getWays().entrySet()) {
                osm.put(entry.getValue());
                // Adds each way's member nodes as well, so the saved file contains the nodes its
                // ways use even when the source's node map lacks them.
                for(Node node: entry.getValue().getNodes())
                    osm.put(node);
            }
        }
        // Relations are copied as they are, without adding their members.
        osm.getRelations().putAll(this.sourceContainer.getRelations());
        // An empty result is kept too, so Save Data never writes older data.
        if(osm.getNodes().isEmpty()){
            preparationContainer = osm;
            textInfo.setText("Empty");
            return;
        }
        preparationContainer = osm;
        // Enabling is done only for a non-empty result, although a chosen file may already have
        // enabled the button.
        buttonSaveData.setEnabled(true);
        // Relation counts are not shown, even though relations are saved.
        textInfo.setText( "Nodes: "+osm.getNodes().size()
                        +"\nWays : "+osm.getWays().size()
        );
    }
}
