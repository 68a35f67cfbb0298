// Board and pieces over the background quad, the pieces shaded as lit domes with a shadow.
#version 120

varying vec2 uv;
varying vec2 position;

void main()
{
    uv = gl_MultiTexCoord0.xy;
    position = gl_Vertex.xy;
    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;
}

----- fragment
#version 120

uniform sampler2D background;
// frame counter, about 30 per second
uniform int time;
uniform int piecesCount;
// (x, y, z, owner): x and z the cell centre on a board from -2 to 2, y the height
uniform vec4 pieces[17];

varying vec2 uv;
varying vec2 position;

// The same colours as Server.PLAYER_COLORS
vec3 playerColor(float owner)
{
    if (owner < 1.5) return vec3(0.17, 0.95, 0.32);
    if (owner < 2.5) return vec3(0.81, 0.58, 0.46);
    if (owner < 3.5) return vec3(0.77, 0.45, 0.89);
    return vec3(0.71, 0.73, 0.76);
}

void main()
{
    vec3 color = texture2D(background, uv).rgb;

    // The board sits right of the scoreboard; column 0 is left and row 0 at the top.
    vec2 p = (position - vec2(0.4, 0.0)) / vec2(0.56, 0.75) * 2.0;
    if (max(abs(p.x), abs(p.y)) < 2.0)
    {
        vec2 cell = floor((p + 2.0) * 1.75);
        color = mix(vec3(0.86, 0.8, 0.68), vec3(0.42, 0.3, 0.22), mod(cell.x + cell.y, 2.0));
        // a slow sheen across the board
        color *= 0.95 + 0.05 * sin(float(time) * 0.03 + (p.x + p.y) * 1.5);
    }

    // a piece is drawn over the ones lower than it: a hopping piece over the one it captures
    float top = -1.0;
    for (int i = 0; i < 17; i++)
    {
        if (i >= piecesCount) break;
        vec2 center = vec2(-pieces[i].x, -pieces[i].z);
        float height = max(pieces[i].y, 0.0);
        float radius = 0.22 * (1.0 + height);
        float alpha = clamp(1.0 + pieces[i].y / 0.6, 0.0, 1.0);

        // the shadow falls further away the higher the piece is
        float shadow = length(p - center - vec2(0.04, -0.04) - height * vec2(0.3, -0.3));
        color *= 1.0 - 0.45 * alpha * (1.0 - smoothstep(0.2, 0.24, shadow));

        vec2 d = (p - center) / radius;
        float r = length(d);
        if (r < 1.0 && pieces[i].y >= top)
        {
            top = pieces[i].y;
            // lit from the upper left, with a highlight there
            float light = max(dot(vec3(d, sqrt(1.0 - r * r)), vec3(-0.4, 0.5, 0.77)), 0.0);
            float shine = 1.0 - smoothstep(0.0, 0.3, distance(d, vec2(-0.3, 0.4)));
            vec3 piece = playerColor(pieces[i].w) * (0.35 + 0.65 * light) + vec3(0.45 * shine);
            color = mix(color, piece, alpha * (1.0 - smoothstep(0.92, 1.0, r)));
        }
    }

    gl_FragColor = vec4(color, 1.0);
}
