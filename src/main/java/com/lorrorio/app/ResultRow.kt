package com.lorrorio.app

/** One labelled row of view data. */
data class ResultRow(val k: String, val v: String, val tone: String)
