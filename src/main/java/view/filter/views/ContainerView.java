/*
 * A pass-through node in the filter graph that shows the size of its input. setInputContainer
 * stores a source view together with one of that view's output containers, and this view hands the
 * same container on as its single output. Preparation is delegated upstream, and updateText then
 * shows node, way and relation counts and sets a short name label on the frame.
 */
package view.filter.views;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import model.OSMContainer;

import view.filter.HasOutput;
import view.filter.InputContainer;
import view.filter.LoopException;
import view.filter.ViewFrame;
import view.filter.ViewPanel;

/** Standard container view. Displays the size of its source container. */
public class ContainerView extends ViewPanel implements HasOutput, InputContainer
{

    /**
     * The upstream view; null means not connected, and the methods check it before using the
     * source.
     */
    protected HasOutput sourceView;
    protected JTextArea textInfo = new JTextArea(3, 40);
    /**
     * The output of sourceView picked in setInputContainer, which is also handed on as this view's
     * output.
     */
    protected OSMContainer sourceContainer;

    public ContainerView(ViewFrame frame)
    {
        super(frame, new BorderLayout());
        setBorder(new TitledBorder("Container Info"));
        add(textInfo, "Center");
        textInfo.setEditable(false);
        updateText();
        setSize(180, 60);
    }

    public OSMContainer[] getOutputContainer()
    {
        // When unconnected, the result is a one-element array holding null, so callers that read
        // index 0 still get an array of length one.
        if (sourceView == null)
        {
            return new OSMContainer[1];
        }
        // the output chosen in setInputContainer is handed on
        return new OSMContainer[]{sourceContainer};
    }

    public String[] getOutputContainerLabel()
    {
        return new String[]
                {
                    "Out->"
                };
    }

    public boolean outputContainerFilled()
    {
        if (sourceView == null)
        {
            return false;
        }
        // The filled state mirrors the source, since this view holds no data of its own.
        return sourceView.outputContainerFilled();
    }

    public void resetOutputContainer()
    {
        //do nothing
    }

    public void prepareOutputContainer() throws LoopException
    {
        // The source is prepared only when it is not yet filled, unlike calculateAsLeaves, which
        // always prepares it.
        if (sourceView != null && !sourceView.outputContainerFilled())
        {
            sourceView.prepareOutputContainer();
        }
        updateText();
    }

    protected void updateText()
    {
        if (sourceView == null || sourceContainer == null)
        {
            textInfo.setText("No source container");
            return;
        }
        if (!sourceView.outputContainerFilled())
        {
            textInfo.setText("Source not yet\nprepared/filled.");
            return;
        } else
        {
            textInfo.setText("Nodes:" + sourceContainer.getNodes().size()
                    + "\nWays :" + sourceContainer.getWays().size()
                    + "\nRelations :" + sourceContainer.getRelations().size());

            // Builds the frame's name label: 5 nodes and 2 ways give "N(5); W(2)", 2 ways alone
            // give "W(2)", and relations are not included; an empty container gives an empty
            // label.
            StringBuffer label = new StringBuffer();
            if (sourceContainer.getNodes().size() > 0)
            {
                label.append("N(" + sourceContainer.getNodes().size() + ")");
            }
            if (sourceContainer.getWays().size() > 0)
            {
                //Place "; " only, when N is also present
                if (label.length() > 0)
                {
                    label.append("; ");
                }
                label.append("W(" + sourceContainer.getWays().size() + ")");
            }
            frame.setNameLabel(label.toString());
        }
    }

    public boolean hasInputContainer()
    {
        return sourceView != null;
    }

    public void setInputContainer(HasOutput view, int index)
    {
        sourceView = view;
        // The index selects which of the source's outputs this view reads; it must be within the
        // bounds of that array. A null view disconnects.
        sourceContainer = view == null ? null : view.getOutputContainer()[index];
    }

    /**
     * Forces the source to prepare even if it is already filled; a LoopException is logged and the
     * text is refreshed anyway.
     */
    public void calculateAsLeaves()
    {
        if (sourceView == null)
        {
            return;
        }

        try
        {
            sourceView.prepareOutputContainer();
        } catch (LoopException ex)
        {
            Logger.getLogger(ContainerView.class.getName()).log(Level.SEVERE, null, ex);
        }

        updateText();
    }

    public void paint(Graphics g)
    {
        super.paint(g);
    }

    public String getComponentName()
    {
        return "Container " + getID();
    }

    public HasOutput getSource()
    {
        return sourceView;
    }

    public OSMContainer getSourceContainer()
    {
        return sourceContainer;
    }

    @Override
    public void resetCalculation()
    {
        // Only the text is refreshed; the output container is left untouched.
        updateText();
    }
}
