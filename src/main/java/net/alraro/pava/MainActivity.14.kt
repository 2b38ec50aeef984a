package net.alraro.pava
