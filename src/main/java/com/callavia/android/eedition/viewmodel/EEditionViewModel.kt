/*
 * Fetches publication and edition lists from the configured server on a worker thread and exposes
 * them, with loading and error state, as LiveData. Both loads share load(), which reads a JSON
 * array, parses each object and posts the list or an error message.
 */
package com.callavia.android.eedition.viewmodel

import androidx.lifecycle.*
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.eedition.model.*
import dagger.hilt.android.lifecycle.HiltViewModel
import org.json.*
import java.net.*
import javax.inject.Inject
import kotlin.concurrent.thread

@HiltViewModel
class EEditionViewModel @Inject constructor() : ViewModel() {
    val isLoading = MutableLiveData(false)
    val errorMessage = MutableLiveData<String?>()
    val publications = MutableLiveData<List<Publication>>()
    val editions = MutableLiveData<List<Edition>>()
    var selectedPublication: Publication? = null

    fun loadPublications() = load("publications", publications) { Publication(it.getString("id"), it.getString("name")) }

    fun loadEditions(publication: Publication) {
        selectedPublication = publication
        load("publications/${publication.id}/editions", editions) { edition ->
            Edition(edition.getString("date"), edition.getJSONArray("pages").map {
                PageAsset(it.getString("id"), it.optString("title"), it.optString("byline"), it.optString("url"))
            })
        }
    }

    fun consumeError() = errorMessage.setValue(null)

    private fun <T> JSONArray.map(parse: (JSONObject) -> T) = List(length()) { parse(getJSONObject(it)) }

    private fun <T> load(path: String, target: MutableLiveData<List<T>>, parse: (JSONObject) -> T) {
        // Set directly, so load must be called on the main thread; the worker only posts.
        isLoading.value = true
        thread {
            val result = runCatching {
                val connection = URL(CustomizationConfig.eEditionBaseUrl + path).openConnection() as HttpURLConnection
                // error() throws with the server's error body as its message, which the failure
                // branch then posts.
                if (connection.responseCode != 200) error(connection.errorStream.reader().readText())
                JSONArray(connection.inputStream.reader().readText()).map(parse)
            }
            // Posted before the result, and both posts reach the main thread in this order.
            isLoading.postValue(false)
            result.onSuccess(target::postValue).onFailure { errorMessage.postValue(it.message ?: "$it") }
        }
    }
}
