/*
 * Suspends until the given library returns its catalog entries, then passes them back unchanged.
 */
package es.renretia.app.ui

import es.renretia.app.data.CatalogEntry
import es.renretia.app.data.CimaLibrary

internal suspend fun loadCatalogEntries(library: CimaLibrary): List<CatalogEntry> = library.entries()
