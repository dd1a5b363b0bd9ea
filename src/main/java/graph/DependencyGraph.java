package graph;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Pools;

/**
 * Holds either a dependency graph (a DAG) whose nodes can be visited in
 * dependency order, or a set of map-based containers, depending on the
 * type passed to the constructor.
 */
public class DependencyGraph {
    /**
     * Only the form built with a type other than 1 works with addNode and visit; they cast the map
     * field to SimpleArrayMap.
     */
    public final Object mGraph;

    /**
     * In the graph form, maps each node to the list of its dependencies.
     */
    public final Object mLayerSparseArray;

    public final Object mRoots;

    public final Object mRoute;

    /**
     * Type 1 creates the map-based containers; any other type creates a dependency graph.
     */
    public DependencyGraph(int type) {
        if (type != 1){
			mGraph = new Pools.SimplePool<>(10);
			mLayerSparseArray = new SimpleArrayMap<>();
			mRoots = new ArrayList<>();
			mRoute = new HashSet<>();
		} else {
			mGraph = new ArrayMap<>();
			mLayerSparseArray = new SparseArray<>();
			mRoots = new ArraySet<>();
			mRoute = new ArrayMap<>();
		}
    }

    /**
     * Adds the node to the graph if it is not there yet.
     */
    public void addNode(Object view) {
	    // Throws ClassCastException on an instance built with type 1, which holds a SparseArray
	    // here.
	    if (((SimpleArrayMap) mLayerSparseArray).indexOfKey(view) < 0) {
			((SimpleArrayMap) mLayerSparseArray).put(view, null);
		}
    }

    /**
     * Adds the node to the output list after all of its dependencies (depth-first).
     */
    public void visit(Object view, ArrayList output, HashSet traveling) {
        // Nodes already emitted are skipped, so a dependency shared by several nodes appears in
        // the output once.
        if (output.contains(view)) {
            return;
        }
        // traveling holds the nodes on the current recursion path; meeting one again means a loop,
        // e.g. A -> B -> A.
        if (traveling.contains(view)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        traveling.add(view);

        // A null list, as stored by addNode, counts as a node with no dependencies.
        ArrayList node = (ArrayList) ((SimpleArrayMap) mLayerSparseArray).getOrDefault(view, null);

        if (node != null) {
            for (int i = 0; i < node.size(); i++) {
                visit(node.get(i), output, traveling);
            }
        }

        // Removed before emitting so a node reached again by another path is not taken for a
        // cycle; the output check above stops it.
        traveling.remove(view);
        output.add(view);
    }

}
