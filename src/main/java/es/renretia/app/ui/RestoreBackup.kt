package es.renretia.app.ui

/**
 * Hands the whole backup text to the view model unchanged.
 */
internal suspend fun restoreBackup(viewModel: RenretiaViewModel, text: String) {
    viewModel.restoreData(text)
}
