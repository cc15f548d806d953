/*
 * Builds row objects and row arrays for a metadata table by looking up its concrete Row subclass
 * in a fixed map and instantiating it through reflection. The map is filled once in the static
 * initializer. createRow calls the subclass's no-argument constructor, while createRows builds an
 * array whose runtime element type is that subclass. Only tables present in the map are supported.
 */
package com.ibm.bluez.mZc.cli;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating row classes.
 */
class RowFactory {
	/** Mapping between metadata table and row class. */
	private static final Map<MetadataTable, Class<? extends Row>> rowClass;
	static {
		// Holds 31 of the 35 table kinds; AssemblyProcessor, AssemblyOS, AssemblyRefProcessor and
		// AssemblyRefOS have no row class here.
		rowClass = new HashMap<MetadataTable, Class<? extends Row>>();
		rowClass.put(MetadataTable.Assembly, RowAssembly.class);
		rowClass.put(MetadataTable.AssemblyRef, RowAssemblyRef.class);
		rowClass.put(MetadataTable.ClassLayout, RowClassLayout.class);
		rowClass.put(MetadataTable.Constant, RowConstant.class);
		rowClass.put(MetadataTable.CustomAttribute, RowCustomAttribute.class);
		rowClass.put(MetadataTable.DeclSecurity, RowDeclSecurity.class);
		rowClass.put(MetadataTable.Event, RowEvent.class);
		rowClass.put(MetadataTable.EventMap, RowEventMap.class);
		rowClass.put(MetadataTable.ExportedType, RowExportedType.class);
		rowClass.put(MetadataTable.Field, RowField.class);
		rowClass.put(MetadataTable.FieldLayout, RowFieldLayout.class);
		rowClass.put(MetadataTable.FieldMarshal, RowFieldMarshal.class);
		rowClass.put(MetadataTable.FieldRVA, RowFieldRVA.class);
		rowClass.put(MetadataTable.File, RowFile.class);
		rowClass.put(MetadataTable.ImplMap, RowImplMap.class);
		rowClass.put(MetadataTable.InterfaceImpl, RowInterfaceImpl.class);
		rowClass.put(MetadataTable.ManifestResource, RowManifestResource.class);
		rowClass.put(MetadataTable.MemberRef, RowMemberRef.class);
		rowClass.put(MetadataTable.MethodDef, RowMethodDef.class);
		rowClass.put(MetadataTable.MethodImpl, RowMethodImpl.class);
		rowClass.put(MetadataTable.MethodSemantics, RowMethodSemantics.class);
		rowClass.put(MetadataTable.Module, RowModule.class);
		rowClass.put(MetadataTable.ModuleRef, RowModuleRef.class);
		rowClass.put(MetadataTable.NestedClass, RowNestedClass.class);
		rowClass.put(MetadataTable.Param, RowParam.class);
		rowClass.put(MetadataTable.Property, RowProperty.class);
		rowClass.put(MetadataTable.PropertyMap, RowPropertyMap.class);
		rowClass.put(MetadataTable.StandAloneSig, RowStandAloneSig.class);
		rowClass.put(MetadataTable.TypeDef, RowTypeDef.class);
		rowClass.put(MetadataTable.TypeRef, RowTypeRef.class);
		rowClass.put(MetadataTable.TypeSpec, RowTypeSpec.class);
	}
	
	/**
	 * Create row by metadata table.
	 * @param table metadata table.
	 * @return row object.
	 */
	public static <R extends Row> R createRow(final MetadataTable table) {
		// Checked first so an unmapped table gives an error naming the table rather than a
		// NullPointerException from get.
		if (!rowClass.containsKey(table)) {
			throw new IllegalStateException("The row class not found for metadata table " + table.toString());
		}
		try {
			// newInstance needs a no-argument constructor reachable from this package. Because the
			// cast to R is unchecked, a caller expecting the wrong row type gets a
			// ClassCastException where it uses the result.
			return (R) rowClass.get(table).newInstance();
		} catch (InstantiationException e) {
			// Reflection failures are rethrown unchecked, so callers need no checked-exception
			// handling.
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Create rows array by metadata table.
	 * @param table metadata table.
	 * @param count array length.
	 * @return array of rows.
	 */
	public static <R extends Row> R[] createRows(final MetadataTable table, int count) {
		// The array has count null slots that the caller must fill. Since its runtime type is the
		// mapped subclass, storing a different Row type throws ArrayStoreException.
		return (R[]) (Row[]) Array.newInstance(rowClass.get(table), count);
	}	
}
