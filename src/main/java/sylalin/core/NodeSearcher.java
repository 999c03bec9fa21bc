/*
 * Searches a node graph depth-first for nodes that meet every criterion set: a given node
 * instance, a DEF name and a type, where an unset criterion matches anything. searchFirst and
 * searchAll reset the shared results and path, then searchChildren tests each node and follows its
 * node and node-array fields. Each match is recorded as a root-to-node path built from the
 * ancestor array.
 */
package sylalin.core;

import java.util.Enumeration;

public class NodeSearcher implements Searcher {
	private boolean collectAll = false;
	private Node searchNode;
	private String typeName;
	private String defName;
	private Node[][] results;
	private Node[] path;
	private int depth;

	public Node[] searchFirst(Node root) {
		path = null;
		results = null;
		collectAll = false;
		searchChildren(root, true);
		if (results == null)
			return null;
		else
			return results[0];
	}

	private boolean addResult(Node n) {
		boolean b = matches(n);
		if (b) {
			Node[] pathCopy = buildPath(n);
			Node nodes[][];

			if (results == null) {
				nodes = new Node[1][];
			} else {
				nodes = new Node[results.length + 1][];
				System.arraycopy(results, 0, nodes, 0, results.length);
			}
			nodes[nodes.length - 1] = pathCopy;
			results = nodes;
		}

		return b;
	}

	/**
	 * With path still null, as for the root itself, the copy holds only n.
	 */
	private Node[] buildPath(Node n) {
		Node[] pathCopy = new Node[depth + 1];
		if (path != null)
			System.arraycopy(path, 0, pathCopy, 0, depth);
		pathCopy[pathCopy.length - 1] = n;
		return pathCopy;
	}

	public void setNode(Node n1) {
		searchNode = n1;
	}

	private boolean matches(Node n) {
		if (n == null)
			return false;
		if (searchNode != null && searchNode != n)
			return false;
		if (defName != null && !defName.equals(n.getDEFName()))
			return false;
		if (typeName != null && !n.isOfType(typeName))
			return false;
		return true;
	}

	public void setDefName(String defName) {
		this.defName = defName;
	}

	public Node[][] searchAll(Node root) {
		path = null;
		results = null;
		collectAll = true;
		searchChildren(root, true);
		return results;
	}

	private void popPath() {
		if (depth > 0)
			depth--;
	}

	/**
	 * Returns true if n or any visited descendant matched. In first-only mode a match ends the
	 * walk, so a matching node's children are skipped. With recur false, n is tested but its
	 * fields are not followed.
	 */
	private boolean searchChildren(Node n, boolean recur) {
		boolean res = false;

		if (addResult(n)) {
			res = true;
		}

		if (res && (!collectAll))
			return true;

		if (!recur)
			return res;
		// popPath below undoes this push even when the loop breaks early.
		pushPath(n);
		Field f = null;
		Enumeration ekeys = n.fields.keys();

		// The count comes from getNumFields and the keys from the enumeration, so the two must
		// agree.
		for (int i = 0; i < n.getNumFields(); i++) {
			Object key = ekeys.nextElement();
			f = (Field) n.fields.get(key);

			if (f instanceof NodeArrayField) {
				NodeArrayField fa = (NodeArrayField) f;
				if (fa.value == null)
					continue;
				boolean nextRecur = fa.isRecursivelySearchable();

				for (int k = 0; k < fa.value.length; k++) {
					if (fa.value[k] == null)
						continue;
					if (searchChildren(fa.value[k], nextRecur)) {
						res = true;
						if (!collectAll)
							break;
					}
				}

			} else if (f instanceof NodeField) {
				NodeField fs = (NodeField) f;
				if (fs.value == null)
					continue;
				boolean nextRecur = fs.isRecursivelySearchable();
				if (searchChildren(fs.value, nextRecur))
					res = true;
			}
			if (res && (!collectAll))
				break;
		}
		popPath();

		return res;
	}

	public void setType(String typeName1) {
		typeName = typeName1;
	}

	private void pushPath(Node n) {
		if (path == null) {
			depth = 0;
			path = new Node[10];
		} else if (depth == path.length) {
			Node[] temp = new Node[path.length + 10];
			System.arraycopy(path, 0, temp, 0, path.length);
			path = temp;
		}
		path[depth] = n;
		depth++;
	}

}
