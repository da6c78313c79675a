/*
 * Extends InputContainer for steps that read from several sources and their containers.
 */
package view.filter;

import java.util.Collection;

import model.OSMContainer;

public interface MultipleInputContainer  extends InputContainer {

		public Collection<HasOutput> getSources();
		public Collection<OSMContainer> getSourceContainers();
}
