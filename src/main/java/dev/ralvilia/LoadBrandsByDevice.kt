/*
 * Returns the catalog's brand lists keyed by device, exactly as the catalog supplies them.
 */
package dev.ralvilia

suspend fun loadBrandsByDevice(catalog: TvCatalog): Map<String, List<String>> = catalog.brandsByDevice()
