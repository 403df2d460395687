package com.valvidex.vpn.ui.theme

/** How surfaces are painted. */
enum class Material { GLASS, GRADIENT, NEON, BRUTAL, NEUMORPH, OUTLINE, SOLID }
