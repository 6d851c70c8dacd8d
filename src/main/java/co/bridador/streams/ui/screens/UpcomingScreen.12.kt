package co.bridador.streams.ui.screens
