package com.obmelor.app.presentation.services.controllers

/**
 * Private to this file, so it does not clash with other TAG constants.
 */
private const val TAG = "NursingTimerControllerImpl"
