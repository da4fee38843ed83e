package com.pribenia.flix
