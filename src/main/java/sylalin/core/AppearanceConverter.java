/*
 * Converts the appearance child at index which between two node layouts, writing the result into
 * the parallel slot sg[which]. copyToMultiAppearance moves a plain texture into the texture field
 * of a DiffuseMap node held by diffuseMap, and copyToAppearance reads it back out. Both share the
 * material node by reference. A null target or one of the wrong type is replaced by a fresh
 * instance from ObjectCache, while a matching one is reused in place.
 */
package sylalin.core;

class AppearanceConverter {

	static void copyToMultiAppearance(NodeArrayField children, int which, Node[] sg) {
		if (sg[which] == null || !sg[which].isOfType("MultiAppearance")) {
			sg[which] = (Node) ObjectCache.newInstance("sylalin.core.MultiAppearance");
			// If creation fails, the slot stays null and nothing is copied.
			if (sg[which] == null) return;                
		}

		Node oldNode = children.value[which];
		Node newNode = sg[which];
		
		Field fieldOldApp;
		Field fieldNewApp;

		fieldOldApp = oldNode.getField("material");
		fieldNewApp = newNode.getField("material");
		((NodeField)fieldNewApp).value = ((NodeField)fieldOldApp).value;
		
		fieldOldApp = oldNode.getField("texture");
		fieldNewApp = newNode.getField("diffuseMap");

		// A null texture clears diffuseMap as a whole rather than emptying an existing DiffuseMap.
		if (((NodeField)fieldOldApp).value==null) {
			((NodeField)fieldNewApp).setValue(null);
		} else {
			Node diffuseMap = ((NodeField)fieldNewApp).value;
			if (diffuseMap == null) {
				// create DiffuseMap and put it here
				diffuseMap = (Node)ObjectCache.newInstance("sylalin.core.DiffuseMap");
				if (diffuseMap == null) return;
				((NodeField)fieldNewApp).value = diffuseMap;
			}
			((NodeField)diffuseMap.getField("texture")).value = ((NodeField)fieldOldApp).value;
		}
	}

	static void copyToAppearance(NodeArrayField children, int which, Node[] sg) {
		if (sg[which] == null || !sg[which].isOfType("Appearance")) {
			sg[which] = (Node) ObjectCache.newInstance("sylalin.core.Appearance");
			if (sg[which] == null) return;                
		}

		Node oldNode = children.value[which];
		Node newNode = sg[which];
		
		Field fieldOldApp;
		Field fieldNewApp;

		fieldOldApp = oldNode.getField("material");
		fieldNewApp = newNode.getField("material");
		((NodeField)fieldNewApp).value = ((NodeField)fieldOldApp).value;
		
		fieldOldApp = oldNode.getField("diffuseMap");
		fieldNewApp = newNode.getField("texture");

		if (((NodeField)fieldOldApp).value==null) {
			((NodeField)fieldNewApp).setValue(null);
		} else {
			Node diffuseMap = ((NodeField)fieldOldApp).value;
			((NodeField)fieldNewApp).setValue(((NodeField)diffuseMap.getField("texture")).value);
		}
	}
}
