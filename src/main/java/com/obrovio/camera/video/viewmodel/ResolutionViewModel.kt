package com.obrovio.camera.video.viewmodel

import androidx.camera.video.Quality
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obrovio.camera.video.repository.ResolutionRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The selected recording quality, read from and saved to the repository. */
class ResolutionViewModel(private val repository: ResolutionRepository) : ViewModel() {
    val selectedQuality: Flow<Quality> = repository.selectedQualityFlow

    fun updateQuality(quality: Quality) {
        // The save runs in viewModelScope, so it is cancelled if the ViewModel is cleared first.
        // The flow then keeps the old quality.
        viewModelScope.launch { repository.saveSelectedQuality(quality) }
    }
}
