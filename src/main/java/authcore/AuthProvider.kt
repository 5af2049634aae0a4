package authcore

interface AuthProvider
