package com.lorrorio.app
