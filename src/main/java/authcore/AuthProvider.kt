package authcore

// What a provider of the id-token listener callback hands out: the sign-in service.
interface AuthProvider
