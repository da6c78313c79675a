package view.shapes;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import view.ColorHolder;

public class Layer {
	private final String key;
	private String label;
	private ColorHolder colorHolder;
	private PaintInfo[] elements;
	/**
	 * Additions are queued here and merged into elements by flush(); this list is also the lock
	 * for all mutations of elements.
	 */
	private final LinkedList<PaintInfo> addingElements;
	private boolean sameColor = false;
	private boolean showOnMap = true;
	private boolean showLegende = true;
	
	public Layer(String key, ColorHolder colorHolder) {
		this.key = key;
		this.elements = new PaintInfo[0];
		this.addingElements = new LinkedList<>();
		this.colorHolder = colorHolder;
		if(colorHolder != null) this.label = this.colorHolder.getDescription();

	}
	
	public void setSameColorForAll(boolean sameColor) {
		this.sameColor = sameColor;
	}
	
	public boolean isSameColorForAll() {
		return this.sameColor;
	}

	public String getName() {
		return this.key;
	}
	public String getKey() {
		return this.key;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(String label) {
		this.label = label;
		// A layer created without a color holder keeps the label alone.
		if(this.colorHolder != null) this.colorHolder.setDescription(label);
	}
	
	public void add(PaintInfo element) {
		add(element,true);
	}
	
	public void add(PaintInfo element, boolean checkAndReplaceSameID) {
		if(element == null) return;
		
		// With one color for all, the element's own color is overwritten by the layer color
		// holder.
		if(this.sameColor) element.color = this.colorHolder;
		
		synchronized(this.addingElements) {
			//check if same id object could be replaced:
			if(checkAndReplaceSameID) {
				for(int i =0 ; i < this.elements.length; i++) {
					// Flushed elements are searched first, then those still waiting in
					// addingElements.
					if(this.elements[i] != null && this.elements[i].id == element.id) {
						//replacing
						this.elements[i] = element;
						return;
					}
				}
				for(ListIterator<PaintInfo> it = this.addingElements.listIterator(); it.hasNext();) {
					if(it.next().id == element.id) {
						it.set(element);
						return;
					}
				}
				this.addingElements.addLast(element);
			} else this.addingElements.addLast(element);
		}
	}
	
	/**remove all from all available lists */
	public void clear() {
		synchronized(this.addingElements) {
			PaintInfo[] destroy = this.elements;
			this.elements = new PaintInfo[0];
			this.addingElements.clear();
			for(int i = 0; i < destroy.length; i++) {
				destroy[i] = null;
			}
		}
	}
	
	
	public void setColorHolder(ColorHolder colorHolder) {
		this.colorHolder = colorHolder;
	}
	
	/**if found, the object will be returned and removed from the layer.*/
	public PaintInfo remove(long element_id) {
		synchronized(this.addingElements) {
			for(int i = 0; i < this.elements.length; i++) {
				if(this.elements[i] != null && this.elements[i].id == element_id) {
					PaintInfo pi = this.elements[i];
					// The slot is nulled rather than removed; the array keeps its length until
					// flush() or trim() compacts it.
					this.elements[i] = null;
					return pi;
				}
			}
			for(Iterator<PaintInfo> it = this.addingElements.iterator(); it.hasNext();) {
				PaintInfo next = it.next();
				if(next.getId() == element_id) {
					it.remove();
					return next;
				}
			}
			return null;
		}
	}
	
	/**fast! checks without flushing*/
	public boolean isEmpty() {
		// Not flushing means nulled slots still count, so a layer whose elements were all removed
		// is not reported empty.
		return this.elements.length == 0 && this.addingElements.isEmpty();
	}
	
	/**check using the flush-method*/
	public int size() {
		this.flush();
		return this.elements.length;
	}
	
	/** add elements from the addingElements list into the elements array. The old elements array will be trimmed.*/
	public void flush() {
		// Checked outside the lock, so an element queued concurrently may wait until the next
		// flush. Slots nulled by remove() are compacted as well.
		if(this.addingElements.isEmpty() && this.numberOfNotNullElements() == this.elements.length) return;
		synchronized(this.addingElements) {
			// The array is sized exactly, so every queued element fits and the else branch
			// re-queuing the overflow is not reached.
			PaintInfo[] neuElements = new PaintInfo[this.numberOfNotNullElements() + addingElements.size()];
			ArrayList<PaintInfo> copy = new ArrayList<>(this.addingElements);
			this.addingElements.clear();
			int index = 0;
			for(PaintInfo element : this.elements) {
				if(element == null) continue;
				neuElements[index] = element;
				index++;
			}
			for(PaintInfo p : copy) {
				if(index < neuElements.length) neuElements[index] = p;
				else this.addingElements.add(p);
				index++;
			}
			this.elements = neuElements;
		}
	}
	
	/** length will be modified */
	public void trim() {
		synchronized(this.addingElements) {
			PaintInfo[] neuElements = new PaintInfo[this.numberOfNotNullElements()];
			int index = 0;
			for(int i = 0; i < this.elements.length; i++) {
				if(this.elements[i] == null) continue;
				neuElements[index] = this.elements[i];
				index++;
			}
			this.elements = neuElements;
		}
	}
	
	protected int numberOfNotNullElements() {
		int count = 0;
		for(int i = 0; i < this.elements.length; i++) {
			if(this.elements[i] != null) count++;
		}
		return count;
	}
	
	/**
	 * The flush first compacts the array, so slots nulled by remove() do not appear.
	 */
	public ArrayList<PaintInfo> getElementsList() {
		this.flush();
		ArrayList<PaintInfo> list = new ArrayList<>(this.elements.length);
		for(int i = 0; i < this.elements.length; i++) {
			list.add(this.elements[i]);
		}
		return list;
	}
	
	/**flushed first, so without the slots nulled by remove()*/
	public PaintInfo[] getElements() {
		this.flush();
		return this.elements;
	}
	
	public ColorHolder getColorHolder() {
		return colorHolder;
	}
	
	public boolean isVisibleInMap() {
		return this.showOnMap;
	}
	
	public void setVisibleInMap(boolean show) {
		this.showOnMap = show;
	}
	
	public boolean isVisibleInLegende() {
		return this.showLegende;
	}
	
	public void setVisibleInLegende(boolean show) {
		this.showLegende = show;
	}
	
	public static Layer LAYERDIVIDER() {
		// The divider overrides both visibility setters with no-ops, so it stays hidden in both
		// map and legend.
		Layer l = new Layer("DIVIDER  \u2191 Vectors; \u2193 Image", new ColorHolder(Color.GRAY,"  \u2195 ")) {
			@Override
			public void setVisibleInLegende(boolean show) {};
			
			@Override
			public void setVisibleInMap(boolean show) {};
		};
		l.showLegende = false;
		l.showOnMap = false;
		return l;
	}
	
	@Override
	public String toString() {
		// size() flushes, so printing a layer merges its queued elements.
		return "Layer{"+this.key+","+this.size()+"}";
	};
}
