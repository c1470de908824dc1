package fenrotra.ru.tvirradiator.response

// One channel of TVData.json, as Gson reads it.
data class SampleData(
    val pic: String,
    val url: String
)
